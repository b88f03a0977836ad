/*
 * Declares Box, an empty abstract generic class with one type parameter.
 */
package cc.alnerex.core.provider;

public abstract class Box<T extends Object> {
}
