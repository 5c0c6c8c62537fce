/*
 * Declares no members; everything comes from the inherited CharsBase.
 */
package app.text;

class CharsKt extends CharsBase {
}
