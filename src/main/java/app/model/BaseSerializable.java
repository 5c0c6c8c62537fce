/*
 * Empty base that makes every subclass implement java.io.Serializable.
 */
package app.model;

import java.io.Serializable;

public class BaseSerializable implements Serializable {
}
