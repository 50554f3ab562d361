/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;

/**
 * What an element compiler sees: where its compiled element goes and the compilers for bodies.
 */
public class CompilerContext {
	private final CompilerFactory.LanguageCompiler compiler;
	private final CompilerOutput output;

	CompilerContext(CompilerFactory.LanguageCompiler aCompiler, CompilerOutput aOutput) {
		compiler = aCompiler;
		output = aOutput;
	}

	public void addCompiledElement(AbstractCompiledElement aElement) {
		output.add(aElement);
	}

	/**
	 * The compiler of the language being compiled.
	 */
	public Compiler getCompiler() {
		return compiler;
	}

	/**
	 * A compiler of another language, reporting to the same listener.
	 */
	public Compiler createCompiler(String aLanguage) {
		return CompilerFactory.createCompiler(aLanguage, compiler.getListener());
	}
}
