/*
 * Single-argument function whose call may throw the checked RSException.
 */
package de.welreren.rs.core.api;

@FunctionalInterface
public interface RSCallable<A, R>
{
	public R call(A aArg) throws RSException;
}
