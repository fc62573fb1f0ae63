import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each run is a JVM of its own, since all of the program's state is static.
public class ThereAddressM2MTest {

	@TempDir
	Path dir;
	int exitStatus;

	// Writes the program text (none: the file is missing), types its name at the prompt and
	// returns the lines printed, standard error included.
	List<String> run(String program) throws Exception {
		Path file = dir.resolve("program.txt");
		if (program != null) Files.writeString(file, program);
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ThereAddressM2M").redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write((file + "\n").getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		exitStatus = p.waitFor();
		return List.of(out.replace("Enter the program file name: ", "").split("\\R"));
	}

	@Test
	void arithmeticAndOutput() throws Exception {
		assertEquals(List.of("-70000", "-69997", "-69990", "-70010", "-700000", "-7000", "-1", "69997"), run(
				"a 1\nb 1\nc 1\nEND\n"
				+ "LI a -70000\nMOVE OUTPUT a\nPRNT\nADDI b a 3\nMOVE OUTPUT b\nPRNT\n"
				+ "LI c 10\nADD OUTPUT a c\nPRNT\nSUB OUTPUT a c\nPRNT\nMUL OUTPUT a c\nPRNT\n"
				+ "DIV OUTPUT a c\nPRNT\nADDI b b -4\nREM OUTPUT b c\nPRNT\n"
				+ "NEG b\nADDI OUTPUT b -4\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	void inputAndControlFlow() throws Exception {
		// Sums the values read up to 0 (done: stands alone), then checks each branch both taken and not taken.
		assertEquals(List.of("7", "1"), run(
				"i 1\ns 1\nz 1\none 1 1\nEND\n"
				+ "loop: READ\nMOVE i INPUT\nBEQZ i done\nADD s s i\nGOTO loop\n"
				+ "done:\nMOVE OUTPUT s\nPRNT\n"
				+ "BEQ s one no\nBNE s one y1\nGOTO no\n"
				+ "y1: BGE s one y2\nGOTO no\n"
				+ "y2: BLT one s y3\nGOTO no\n"
				+ "y3: BLT s one no\nBGE one s no\nBNE one one no\nBEQ one one y4\nGOTO no\n"
				+ "y4: BNEZ z no\nBNEZ one y5\nGOTO no\n"
				+ "y5: BEQZ one no\nBEQZ z y6\nGOTO no\n"
				+ "y6: NEG s\nBGEZ s no\nBLTZ s y7\nGOTO no\n"
				+ "y7: BLTZ one no\nBGEZ z y8\nGOTO no\n"
				+ "y8: LI OUTPUT 1\nPRNT\nSTOP\n"
				+ "no: LI OUTPUT -1\nPRNT\nSTOP\nEND\n3\n4\n0\n"));
	}

	@Test
	void memory() throws Exception {
		assertEquals(List.of("30", "99", "7", "5", "9", "1"), run(
				"arr 4 10 20 30 40\np 1 q\ni 1\nv 1\nr 1 arr\nq 1 7\nEND\n"
				+ "LI i 2\nGET v arr i\nMOVE OUTPUT v\nPRNT\n"
				+ "LI v 99\nPUT v arr i\nGET OUTPUT arr i\nPRNT\n"
				+ "GETI OUTPUT p\nPRNT\nLI v 5\nPUTI v p\nMOVE OUTPUT q\nPRNT\n"
				+ "MOVE OUTPUT p\nPRNT\nMOVE OUTPUT r\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	void subroutinesAndStack() throws Exception {
		// PUSH and POP each expand to two words, so the labels after them must still land right.
		assertEquals(List.of("120", "6", "2000"), run(
				"n 1\nr 1\nEND\n"
				+ "LI r 6\nPUSH r\nREAD\nMOVE n INPUT\nJNS fact\nMOVE OUTPUT r\nPRNT\n"
				+ "POP OUTPUT\nPRNT\nMOVE OUTPUT SP\nPRNT\nSTOP\n"
				+ "fact: BNEZ n rec\nLI r 1\nJR\n"
				+ "rec: PUSH n\nADDI n $0 -1\nJNS fact\nMUL r r $0\nPOP n\nJR\nEND\n5\n"));
	}

	@Test
	void sourceFormat() throws Exception {
		assertEquals(List.of("37", "3"), run(
				"// sums a value read and a declared one\n\n"
				+ "  x\t1   // the value read\n\ty 1 3\t\nEND   // end of declarations\n\n"
				+ "\tREAD  \n MOVE x INPUT\t// x = 37\nMOVE OUTPUT x\nPRNT\n"
				+ "MOVE OUTPUT y // y\nPRNT\nSTOP\nEND // end of code\n\n37   // the only value\n"));
	}

	@Test
	void missingFileEndsTheRun() throws Exception {
		List<String> out = run(null);
		assertEquals("An error occurred.", out.get(0));
		assertFalse(String.join("\n", out).contains("ArrayIndexOutOfBoundsException"));
		assertNotEquals(0, exitStatus);
	}
}
