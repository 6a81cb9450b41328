package lanlenex.example;

import lanlenex.Database;
import lanlenex.DatabaseFactory;
import lanlenex.Robot;
import lanlenex.log.FileLogSaver;
import lanlenex.memory.FileMemoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Console example: chats with the robot of a knowledge-base directory, one line at a time.
 * Arguments: the knowledge-base directory and an optional data directory, which keeps memory
 * (data/memory) and chat logs (data/log) across runs.
 */
public class ConsoleChat {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ConsoleChat knowledgeBaseDirectory [dataDirectory]");
			System.exit(2);
		}
		Database database = DatabaseFactory.create(args[0]);
		Robot robot;
		if (args.length > 1) {
			// Both name their files <account>.txt, so each gets its own folder.
			File memory = new File(args[1], "memory");
			File log = new File(args[1], "log");
			memory.mkdirs();
			log.mkdirs();
			robot = new Robot(database, new FileMemoryHandler(memory.getPath()), new FileLogSaver(log.getPath()));
		} else {
			robot = new Robot(database);
		}
		String userName = System.getProperty("user.name");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			System.out.println(robot.getAnswer(userName, userName, line));
		}
		// Saves memory and log.
		robot.shutDown();
	}

}
