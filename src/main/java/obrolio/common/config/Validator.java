/*
 * Abstract check that reports whether one string value is acceptable.
 */
package obrolio.common.config;

public abstract class Validator {
	public abstract boolean validate(String value);
}
