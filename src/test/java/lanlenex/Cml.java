package lanlenex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * Writes small knowledge bases for the tests.
 */
final class Cml {

	/** The unknown emotion and the UNKNOWN category every knowledge base needs. */
	static final String UNKNOWN = "<emo name=\"unknown\" minValue=\"0\" maxValue=\"10\"/>"
			+ "<category name=\"UNKNOWN\"><answer text=\"I don't understand %USER_MESSAGE%.\"/></category>";

	/** Writes a CML file holding body, replacing any file of that name. */
	static void write(File dir, String name, String body) throws IOException {
		Files.writeString(new File(dir, name).toPath(),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>" + body + "</cml>");
	}

	/** A database made from one file holding UNKNOWN and body, in a new folder. */
	static Database database(TemporaryFolder folder, String body) throws Exception {
		File dir = folder.newFolder();
		write(dir, "kb.cml", UNKNOWN + body);
		return DatabaseFactory.create(dir.getPath());
	}

}
