/*
 * Runs the extract target of the Ant build file and checks the French and English summaries it
 * writes. It then runs the task directly for a third language over the *.h headers and expects no
 * output file to be left.
 */
package com.draririo.moca.anttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.FileSet;
import org.junit.jupiter.api.Test;

class ExtractHeaderCommentTest {

	/**
	 * Gives the text of the first summary element in the sample.xml written for one language.
	 */
	static String summary(String lgg) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("target/header-comment/" + lgg + "/sample.xml"))
				.getElementsByTagName("summary").item(0).getTextContent();
	}

	@Test
	void buildFileWritesEachLanguageAndRemovesEmptyResults() throws Exception {
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, new File("src/main/ant/extract-header.xml"));
		project.executeTarget("extract");
		assertEquals("Création et pas à pas d'un réseau.", summary("fr"));
		assertEquals("Creating and stepping a net.", summary("en"));

		ExtractHeaderComment task = new ExtractHeaderComment();
		task.setProject(project);
		task.setLanguage("de");
		task.setToDir(new File("target/header-comment/de"));
		FileSet headers = new FileSet();
		headers.setDir(new File("src/main/ant"));
		headers.setIncludes("*.h");
		task.addFileset(headers);
		task.execute();
		// The de run over the same headers must leave no sample.xml behind.
		assertFalse(new File("target/header-comment/de/sample.xml").exists());
	}
}
