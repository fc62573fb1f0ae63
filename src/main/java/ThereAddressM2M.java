/*
 * Assembles and runs a small three-address machine program read from a text file. `loader` passes
 * each source line through `scanner`, which turns it into tab-separated tokens. It then handles
 * three sections: data declarations up to the first `END`, instructions up to the second `END`,
 * and input integers after that. Each instruction is packed into one `long` in `program`.
 * `interpreter` unpacks these and executes them against the shared `data` memory, starting at `IP`
 * 0. `initialize` must run before `loader`, because the loader looks up the built-in names and
 * opcodes it registers.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class ThereAddressM2M {

	/**
	 * Holds the encoded instructions, indexed by the instruction numbers that labels resolve to.
	 */
	static long[] program = new long[2000];
	/**
	 * Memory for variables and the stack: variables are placed from address 1 upward, the stack
	 * starts at `tos`, and the last three cells hold the stack pointer, input and output values.
	 */
	static int[] data = new int[4000];
	static int[] input = new int[1000];
	/**
	 * During loading this counts emitted instructions, so a label records the index its next
	 * instruction will get.
	 */
	static short programPtr = 0; // location of current instruction in program
	/**
	 * Next free variable address while parsing declarations; it is reset to 1 to write the initial
	 * values.
	 */
	static short dataPtr = 1; // data pointer is initially 1
	static short inputPtr = 0;
	static int IP = 0;
	/**
	 * The stack grows upward from this address, because `PUSH` increments the pointer before
	 * storing.
	 */
	static short tos = 2000; // tos is the address of the top of the stack.
	/**
	 * Address of the cell that holds the current stack pointer, not the pointer itself.
	 */
	static short SP = 3999;
	static short INPUT = 3998;
	static short OUTPUT = 3997;
	static int ZERO = 0; // address 0 in data contains the constant 0.
	static int lineNum = 0;
	/**
	 * An operation's index in this array is its opcode, so the order must match the `switch` cases
	 * in `interpreter`.
	 */
	static String[] operations = new String[] { "LI", "ADDI", "ADD", "SUB", "MUL", "DIV", "REM", "GET", "PUT", "GOTO",
			"BEQ", "BNE", "BGE", "BLT", "JNS", "JR", "READ", "PRNT", "STOP" };
	/**
	 * Maps a variable name to its data address; instruction operands are resolved through this
	 * table.
	 */
	static Hashtable<String, Short> variables = new Hashtable<String, Short>();
	static Hashtable<String, Short> labels = new Hashtable<String, Short>();
	static ArrayList<String[]> codes_ori = new ArrayList<String[]>();
	/**
	 * Instructions after pseudo-op expansion, in the same order as their `program` indices.
	 */
	static ArrayList<String[]> codes = new ArrayList<String[]>();
	static Hashtable<String, Integer> opcodes = new Hashtable<String, Integer>();
	/**
	 * Declaration token arrays, kept until the first `END` so initial values can name any declared
	 * variable.
	 */
	static ArrayList<String[]> decls = new ArrayList<String[]>();

	/**
	 * Seeds the stack pointer, lets sources use the reserved cells by name, and fills `opcodes`
	 * from `operations`.
	 */
	static void initialize() {
		data[SP] = tos;
		variables.put("SP", SP);
		variables.put("ZERO", (short) 0);
		variables.put("INPUT", INPUT);
		variables.put("OUTPUT", OUTPUT);
		for (int i = 0; i < operations.length; i++) {
			opcodes.put(operations[i], i);
		}
	}

	/**
	 * Skips blanks, copies each token, and joins tokens with a tab; for example "  ADD  x y //
	 * sum" becomes "ADD\tx\ty".
	 */
	static String scanner(String st) {
	    String ln = new String();
	    int len = st.length();
	    int i = 0;
	    boolean comment = false;
	    boolean begining = true;
	    while (i < len && !comment) {
	    	for (; i< len && (st.charAt(i) == ' ' || st.charAt(i) == '\t'); i++);
            if (!begining) ln += '\t';    	
            
            if (begining) begining = false;
	    	while(i < len && st.charAt(i) != ' ' && st.charAt(i) != '\t') {
	    		if(st.charAt(i)!='/'){
	    			ln += st.charAt(i++);
	    		}else if(i < len-1 && st.charAt(i+1)=='/'){
	    			comment = true;
	    			break;
	    		}else{
	    			i++;
	    			break;
	    		}
	    	}
	    }
		return ln.trim(); // no tab after the last token
    }
    
    // load the program from the source file named filename into the
    // program array.

    static void loader(String filename) {
    	// A `stage` counter moves from declarations (0) to instructions (1) to input values (2) at
    	// each `END` line.
    	try
        {
            File myObj = new File(filename);
            Scanner myReader = new Scanner(myObj);
            int stage = 0;
            while (myReader.hasNextLine()) {
            	String rowline = myReader.nextLine(); // read one line
            	lineNum++;
            	String line = scanner(rowline); // compact the line.
            	if(line.isEmpty()) continue;
            	if(stage == 0){
            		if (line.equals("END")) {
            			stage++;
            			// Restarting at 1 repeats the address assignment made while parsing, so
            			// each value lands at its variable's address.
            			dataPtr = 1;
            			for (String[] obj : decls) {
            				int varType = Integer.parseInt(obj[1]);
            				if (varType == 1) {
								if (obj.length >= 3) {
									int varValue;
									try{
										 varValue = Integer.parseInt(obj[2]);
									}catch (NumberFormatException e){
										 // A non-numeric initial value is taken as a variable name
										 // and stores that variable's address, which gives a
										 // pointer.
										 varValue = variables.get(obj[2]);
									}
            						data[dataPtr++] = varValue;
            					} else {
            						data[dataPtr++] = 0;
            					}
            				} else if(varType >= 2) {
								// For a size of 2 or more, the listed values fill the cells in
								// order and any remaining cells get 0; "arr 3 1 2" stores 1, 2, 0.
								for (int i = 0; i < varType; i++) {
									if ((2+i) < obj.length) {
										data[dataPtr++] = Integer.parseInt(obj[2 + i]);
									} else {
										data[dataPtr++] = 0;
									}
								}
            				}
            			}
            			continue;
            		} else {
						String[] arrline = line.split("\\s", 0); // split line into tokens.
						// variables
						String varName = arrline[0];
						// The address is the current free slot; for example "a 1 7" then "arr 3"
						// put a at 1 and arr at 2, and the next slot is 5.
						variables.put(varName, dataPtr); // VAR_NAME X
						int varType = Integer.parseInt(arrline[1]);
						decls.add(arrline);

						dataPtr += varType;
						continue;
            		}
            	} else if(stage == 1) {
            		if (line.equals("END")) {
						stage++;
						programPtr = 0;
						for (String[] obj : codes) {
							String opName = obj[0];
							int opcode = opcodes.get(opName);
							// instruction fields
							int preDest = 0;
							short dest = 0;
							// Every operation except these six has a first operand in the dest
							// field.
							if (!opName.equals("GOTO") && !opName.equals("JNS") && !opName.equals("JR")
									&& !opName.equals("READ") && !opName.equals("PRNT") && !opName.equals("STOP")) {
								if (obj[1].charAt(0) != '$') {
									dest = variables.get(obj[1]);
								} else {
									// A `$` prefix marks an offset from the stack pointer, so "$2"
									// is resolved at run time as 2 plus the value in `data[SP]`.
									preDest = 1;
									dest = Short.parseShort(obj[1].substring(1));
								}
							}
							int preOpn1 = 0;
							short opn1 = 0;
							if (!opName.equals("GOTO") && !opName.equals("JNS") && !opName.equals("JR")
									&& !opName.equals("STOP") 
									&& !opName.equals("LI") 
									&& !opName.equals("READ")
									&& !opName.equals("PRNT")) {
								if (obj[2].charAt(0) != '$') {
									opn1 = variables.get(obj[2]);
								} else {
									preOpn1 = 1;
									opn1 = Short.parseShort(obj[2].substring(1));
								}
							}
							int preOpn2 = 0;
							short opn2 = 0;
							long instr;
							if (opName.equals("LI")) {
								int imm2 = Integer.parseInt(obj[2]);
								// LI has opcode 0, so only the flag bit 50, dest in bits 34 to 49
								// and a 32-bit immediate in the low bits are set; the mask stops a
								// negative immediate from spilling into dest.
								instr = preDest * (long) Math.pow(2, 50)
										+ ((dest & 0xFFFF) * (long) Math.pow(2, 34))
										+ (imm2 & 0xFFFFFFFFL);
							} else if (opName.equals("ADDI")) {
								short imm1 = Short.parseShort(obj[3]);
								// The immediate is stored as its low 16 bits and sign-extended
								// when decoded, so "-1" encodes as 0xFFFF and runs as -1.
								instr = opcode * (long) Math.pow(2, 51)
										+ preDest * (long) Math.pow(2, 50)
										+ ((dest & 0xFFFF) * (long) Math.pow(2, 34))
										+ preOpn1 * (long) Math.pow(2, 33)
										+ ((opn1 & 0xFFFF) * (long) Math.pow(2, 17))
										+ (imm1 & 0xFFFF);
							} else {
								if(opName.equals("JR") || opName.equals("STOP") || opName.equals("READ") || opName.equals("PRNT")){
									// no target operand
								} else if (opName.equals("GOTO") || opName.equals("JNS")) {
									// For jumps the target is the label's instruction index,
									// placed in the opn2 field.
									opn2 = labels.get(obj[1]);
								} else if (opName.equals("BEQ") || opName.equals("BNE") || opName.equals("BGE")
										|| opName.equals("BLT")) {
									opn2 = labels.get(obj[3]);
								} else {
									if (obj[3].charAt(0) != '$') {
										opn2 = variables.get(obj[3]);
									} else {
										preOpn2 = 1;
										opn2 = Short.parseShort(obj[3].substring(1));
									}
								}
								// Layout: opcode from bit 51, then a flag and 16 bits each for
								// dest (bits 50, 34 to 49), opn1 (33, 17 to 32) and opn2 (16, 0 to
								// 15).
								instr = opcode * (long) Math.pow(2, 51)
										+ (preDest * (long) Math.pow(2, 50))
										+ ((dest & 0xFFFF) * (long) Math.pow(2, 34))
										+ (preOpn1 * (long) Math.pow(2, 33))
										+ ((opn1 & 0xFFFF) * (long) Math.pow(2, 17))
										+ (preOpn2 * (long) Math.pow(2, 16)) + (opn2 & 0xFFFF);
							}
							program[programPtr++] = instr;
						}
						
            			continue;
            		} else {
            			String[] arrline = line.split("\\s",0);
            			// A token ending in ':' names the current instruction index; the rest of
            			// the line shifts left by one token.
            			if(arrline[0].charAt(arrline[0].length()-1)==':'){
            				labels.put(arrline[0].substring(0, arrline[0].length()-1), programPtr);
            				for(int i=0; i<arrline.length-1; i++){
            					arrline[i] = arrline[i+1];
            				}
            				arrline[arrline.length-1] = "";
            				if(arrline[0].isEmpty()) continue; // a label alone marks the next instruction
            			}
            			codes_ori.add(arrline);
            			String opName = arrline[0];
            			// Pseudo-ops become real instructions that use address 0, which holds 0,
            			// and `programPtr` advances once per emitted instruction so later labels
            			// stay correct.
            			if(opName.equals("MOVE")){
            				codes.add(new String[] {"ADD", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("GETI")){
            				codes.add(new String[] {"GET", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("PUTI")){
            				codes.add(new String[] {"PUT", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("BEQZ")){
            				codes.add(new String[] {"BEQ", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("BNEZ")){
            				codes.add(new String[] {"BNE", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("BGEZ")){
            				codes.add(new String[] {"BGE", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("BLTZ")){
            				codes.add(new String[] {"BLT", arrline[1], "ZERO", arrline[2]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("NEG")){
            				// Rewritten as 0 minus x, stored back into x.
            				codes.add(new String[] {"SUB", arrline[1], "ZERO", arrline[1]});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("POP")){
            				codes.add(new String[] {"GET", arrline[1], "ZERO", "SP"});
            				programPtr ++;
            				codes.add(new String[] {"ADDI","SP","SP","-1"});
            				programPtr ++;
            				continue;
            			} else if(opName.equals("PUSH")){
            				codes.add(new String[] {"ADDI","SP","SP","1"});
            				programPtr ++;
            				codes.add(new String[] {"PUT", arrline[1], "ZERO", "SP"});
            				programPtr ++;
            				continue;
            			} else{
            				codes.add(arrline);
            				programPtr ++;
            				continue;
            			}
            		}
            	} else {
            		// Lines after the second `END` are the integers that `READ` will return, in
            		// file order.
            		input[inputPtr++] = Integer.parseInt(line);
            	}
            }
            myReader.close();
            // Rewound so the first `READ` takes the first input value.
            inputPtr = 0;
        }
        catch (FileNotFoundException e)
        {
            System.out.println("An error occurred.");
            e.printStackTrace();
            System.exit(1);
        }
    }

    // this method is main computer engine to execute all instructions in program array

    static void interpreter() {
    boolean stop = false;
    long instr = 0L;
    int opcode = 0;
    int preOpn1 = 0;
    short opn1 = 0;
    int preOpn2 = 0;
    short opn2 = 0;
    int preDest = 0;
    short dest = 0;
    int imm2 = 0;
    short imm1 = 0;
    while (!stop) {
		// Fields are decoded from the low bits upward, shifting each one off in turn; this mirrors
		// the layout built in `loader`.
		instr = program[IP++];
		opcode = (int) (instr >> 51);
		if(opcode == 0){
    	    // A `LI` instruction keeps its immediate in the low 32 bits, so shifting by 34 brings
    	    // dest to the bottom.
    	    imm2 = (int) (instr & 0xFFFFFFFF);
    	    instr >>= 34;
    	} else {
			if(opcode == 1) {
				// `ADDI` has no opn2 flag, so the 16-bit immediate plus the unused bit 16 are
				// shifted off together.
				imm1 = (short) (instr & 0xFFFF);
				instr >>= 17;
			} else {
				opn2 = (short) (instr & 0xFFFF);
				instr >>= 16;
				preOpn2 = (int) (instr & 0x1);
				instr >>= 1;
				// A stack-relative operand becomes an absolute address; with the pointer at 2000,
				// "$3" refers to 2003.
				if (preOpn2 == 1) opn2 += data[SP];
			}
			opn1 = (short) (instr & 0xFFFF);
			instr >>= 16;
			preOpn1 = (int) (instr & 0x1);
			instr >>= 1;
			if (preOpn1 == 1) opn1 += data[SP];
		}
		dest = (short) (instr & 0xFFFF);
		instr >>= 16;
		preDest = (int) (instr & 0x1);
		if (preDest == 1) dest += data[SP];
		switch (opcode) {
		case 0: {
			// LI d i
			data[dest] = imm2;
			break;
		}
		case 1: {
			// ADDI d s j
			data[dest] = data[opn1] + imm1;
			break;
		}
		case 2: {
			// ADD d s t
			data[dest] = data[opn1] + data[opn2];
			break;
		}
		case 3: {
			// SUB d s t
			data[dest] = data[opn1] - data[opn2];
			break;
		}
		case 4: {
			// MUL d s t
			data[dest] = data[opn1] * data[opn2];
			break;
		}
		case 5: {
			// DIV d s t
			data[dest] = data[opn1] / data[opn2];
			break;
		}
		case 6: {
			// REM d s t
			data[dest] = data[opn1] % data[opn2];
			break;
		}
		case 7: {
			// GET d s t
			data[dest] = data[opn1 + data[opn2]];
			break;
		}
		case 8: {
			// PUT s t d
			data[opn1 + data[opn2]] = data[dest];
			break;
		}
		case 9: {
			// Unconditional jump to target t
			IP = opn2;
			break;
		}
		case 10: {
			// Branch to t if d == s
			if (data[dest] == data[opn1])
				IP = opn2;
			break;
		}
		case 11: {
			// Branch to t if d != s
			if (data[dest] != data[opn1])
				IP = opn2;
			break;
		}
		case 12: {
			// Branch to t if d >= s
			if (data[dest] >= data[opn1])
				IP = opn2;
			break;
		}
		case 13: {
			// Branch to t if d < s
			if (data[dest] < data[opn1])
				IP = opn2;
			break;
		}
		case 14: {
			// Call subroutine starting at target t
			data[SP]++;
			data[data[SP]] = IP;
			IP = opn2;
			break;
		}
		case 15: {
			// Return from previously called subroutine
			IP = data[data[SP]];
			data[SP]--;
			break;
		}
		case 16: {
			// Read data from input device to d
			data[INPUT] = input[inputPtr++];
			break;
		}
		case 17: {
			// Print value from d to output device
			System.out.println(data[OUTPUT]);
			break;
		}
		case 18: {
			// End of program
			stop = true;
			break;
		}
		}
    }
    }

    public static void main(String[] args) {
	// Registers the built-in names and opcodes before loading, reads one file name token, then
	// runs the loaded program from instruction 0.
	initialize();
	Scanner in = new Scanner(System.in);
	System.out.print("Enter the program file name: ");
	String filename = in.next();
	in.close();
	loader(filename);
	interpreter();
    }
}
