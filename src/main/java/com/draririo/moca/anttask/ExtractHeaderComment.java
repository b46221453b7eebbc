package com.draririo.moca.anttask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that writes, for each file of the filesets, the comment parts in the chosen language to
 * an .xml file under todir, keeping the file's relative path.
 */
public class ExtractHeaderComment extends Task {

	protected Vector<FileSet> _filesets = new Vector<FileSet>();

	/**
	 * Add set of files from which extract comment.
	 * 
	 * @param fileset Set of files to process
	 */
	public void addFileset(FileSet fileset) {
		_filesets.add(fileset);
	}

	protected File _dir;

	/**
	 * Directory in which result will be write.
	 * 
	 * @param value Any folders.
	 */
	public void setToDir(File value) {
		_dir = value;
	}

	protected String _lgg = "";

	/**
	 * Extract only the parts written in this language
	 * 
	 * @param value Any Language (fr, en, de, ...)
	 */
	public void setLanguage(String value) {
		_lgg = value;
	}

	/**
	 * Validate parameter before execution
	 */
	protected void validate() {
		if (_filesets.size() == 0) {
			throw new BuildException("No source file set");
		}
		if (_dir == null) {
			throw new BuildException("No todir set");
		}
	}

	/**
	 * Extract comment from input and write to output
	 * 
	 * @param in Source file
	 * @param out Output file
	 * @param lgg Language of the parts to extract
	 */
	private void play(File in, File out, String lgg) {

		// Parent folders are created first. If they still don't exist because mkdirs failed, the
		// build stops.
		if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
			throw new BuildException("Path not construct : " + out.getParent());
		}

		try {
			
			ExtractCommentLexer lexer = new ExtractCommentLexer(new FileInputStream(in));
			FileWriter sOut = new FileWriter(out, Charset.forName("ISO-8859-15"));

			sOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-15\"?>\n");

			// Records whether any content matched. A file with only the XML header is removed
			// after closing.
			boolean write = false;
			
			int tok = lexer.yylex();
			// Content is written only between a language tag that matches lgg, ignoring case, and
			// the end of that comment.
			boolean goodLgg = false;
			// yylex returns 0 or less once the input is exhausted.
			while (tok > 0) {
				
				switch (tok) {
					case 2:
						// Language tag
						goodLgg = lgg.equalsIgnoreCase(lexer.getCurrentLgg());
						break;
					case 3:
						// Comment content
						if (goodLgg) {
							write = true;
							sOut.write(lexer.yytext());
						}
						break;
					case 4:
						// End of comment
						goodLgg = false;
						break;
				}
				
				tok = lexer.yylex();
			}
			
			sOut.close();
			lexer.yyclose();
			
			// The writer is closed before the delete so the file is no longer held open.
			if (write == false) {
				out.delete();
				log("Extract Header empty : " + out.getName() + " | path : " + out.getParent(), Project.MSG_WARN);
			} else {
				log("Extract Header to : " + out.getName() + " | path : " + out.getParent());
			}
			
		} catch (IOException e) {
			throw new BuildException(e);
		}

	}

	/**
	 * Fonction lancée par l'appel de la tache ant.
	 * Cette fonction parcours les fichiers indiqués dans le fileset
	 * (Tag ant)
	 * 
	 * Construit de nouveau nom et appel <code>play<code>
	 * 
	 * @see com.draririo.moca.anttask.ExtractHeaderComment.play
	 */
	public void execute() {

		validate();

		final Iterator<FileSet> itFSets = _filesets.iterator();
		while (itFSets.hasNext()) {
			final FileSet fs = itFSets.next();
			final DirectoryScanner ds = fs.getDirectoryScanner(getProject());

			final File base = ds.getBasedir();

			final String[] includedFiles = ds.getIncludedFiles();
			for (int i = 0; i < includedFiles.length; i++) {

				final File in = new File(base, includedFiles[i]);

				String name = includedFiles[i];
				// Only the last extension is replaced: "a/b.x.h" gives "a/b.x.xml", and a name
				// without a dot just gets ".xml".
				int pos = name.lastIndexOf(".");
				if (pos != -1) {
					name = name.substring(0, pos);
				}

				// TODO voir où mettre l'extension xml.
				name = name + ".xml";

				final File out = new File(_dir, name);

				// on execute l'action
				play(in, out, _lgg);
			}
		}
	}

	public static void main(String[] args) {
		ExtractHeaderComment ehc = new ExtractHeaderComment();
		File in = new File("C:/Users/someuser/workspace/MocaRPc/src/MocaAPIType.h");
		File out = new File("C:/Users/someuser/Tmp/MocaAPIType.xml");

		ehc.play(in, out, "fr");
	}

}
