/*
 * Implemented by the objects that are sent to the web page: JSON.encode writes such an object as
 * what toJsonObject returns (maps, collections, strings and numbers).
 */
package web;

public interface Jsonizable {

	Object toJsonObject();
}
