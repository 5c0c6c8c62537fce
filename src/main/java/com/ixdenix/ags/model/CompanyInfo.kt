/*
 * Holds a company's credit code, region and contact fields as read-only, non-null strings.
 */
package com.ixdenix.ags.model

class CompanyInfo(val creditCode: String, val province: String, val city: String, val county: String, val contactAddress: String, val accountName: String)
