package de.welreren.rs.core.api;

/**
 * A simple functional interface to lazily reference entities
 * @param <T> the resolved type
 */
public interface RSReferenceResolver<T>
{
	/**
	 * Work is deferred until resolve() is called, which may throw RSException.
	 */
	public T resolve() throws RSException;
}
