/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.language.Language;
import net.rcml.core.compiler.language.LanguageRegistry;
import net.rcml.core.element.ElementType;

import org.w3c.dom.Element;

/**
 * Builds compilers that look their language up in LanguageRegistry at each compile, so an unknown
 * name fails only then. Compiling a URL parses it, checks the root tag when the language names
 * one, compiles each child through its ElementType's compiler and tells the listener of any
 * failure before rethrowing.
 */
public class CompilerFactory {

	/**
	 * A compiler for a registered language. An unknown language fails on the first compile. The
	 * listener hears of each document that fails to compile.
	 */
	public static Compiler createCompiler(String aLanguage, CompilerListener aListener) {
		return new LanguageCompiler(aLanguage, aListener);
	}

	static class LanguageCompiler implements Compiler {
		private final String languageName;
		private final CompilerListener listener;

		LanguageCompiler(String aLanguage, CompilerListener aListener) {
			languageName = aLanguage;
			listener = aListener;
		}

		CompilerListener getListener() {
			return listener;
		}

		public CompilerOutput compile(URL aDocument) throws RCMLCompilerException {
			try {
				Element root;
				try {
					InputStream in = aDocument.openStream();
					try {
						root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
					} finally {
						in.close();
					}
				} catch (Exception e) {
					throw new RCMLCompilerException("can not parse " + aDocument + ": " + e.getMessage(), e);
				}
				Language language = getLanguage();
				if (language.getRootTag() != null && !language.getRootTag().equals(root.getTagName())) {
					throw new RCMLCompilerException("root element must be <" + language.getRootTag() + ">, not <" + root.getTagName() + ">");
				}
				return compile(new RCMLElement(root));
			} catch (RCMLCompilerException e) {
				if (listener != null) {
					listener.onCompilationEvent(new CompilationEvent(aDocument.toString(), e.getMessage()));
				}
				throw e;
			}
		}

		public CompilerOutput compile(RCMLElement aElement) throws RCMLCompilerException {
			Language language = getLanguage();
			CompilerOutput output = new CompilerOutput();
			CompilerContext context = new CompilerContext(this, output);
			for (RCMLElement child : aElement.elements(null)) {
				ElementType type = language.getElementType(child.getName());
				if (type == null) {
					throw new RCMLCompilerException("unknown element <" + child.getName() + "> in <" + aElement.getName() + "> (language " + languageName + ")");
				}
				type.getCompiler().compile(child, context);
			}
			return output;
		}

		private Language getLanguage() throws RCMLCompilerException {
			Language language = LanguageRegistry.getInstance().getLanguage(languageName);
			if (language == null) {
				throw new RCMLCompilerException("unknown language " + languageName);
			}
			return language;
		}

	}
}
