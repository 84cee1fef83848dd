/*
 * Accumulates the bytes of one framed packet and parses the type and the two-byte big-endian
 * payload length as soon as enough header bytes arrive. It also builds outgoing packets in the
 * same layout. Receivers call addData with each chunk, then isWhole to see whether a full frame is
 * buffered, then isValid to take its payload. isValid keeps any trailing bytes as the start of the
 * next frame.
 */
package channelserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.output.ByteArrayOutputStream;

import utils.HexConverter;
import utils.Logger;

/*
 * Packet layout:
 * prefix (5 bytes: 0xC8 0xCA 0xCB 0xCC 0xCD) | type (1 byte) |
 * payload length (2 bytes, big endian) | payload | postfix (0x0D 0x0A)
 */

public class EncMessage {

	protected static final byte COM0 = 0x01;
	protected static final byte KEEPALIVE = 0x02;
	protected static final byte COM1 = 0x03;
	private static final byte NOTDETECTED = 0x00;
	protected static final byte FIRMUPDATE = 0x04;
	protected static final byte ATMSETUPDATE = 0x05;
	protected static final byte TC65SETUPDATE = 0x06;
	protected static final byte DEVICESENTINFO = 0x0B;
	protected static final byte DISPCOMMAND = 0x0C;

	private static final byte INTERRUPT = 0x01;
	private static final byte NOINTERRUPT = 0x00;

	private static final byte LASTANSWERPACKET = 0x01;

	private static final byte[] encPrefix = { (byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD };
	private static final byte[] encPostfix = { 0x0D, 0x0A };

	/**
	 * Time of the first added byte, from NIOServer's clock; reset to 0 when a frame is consumed.
	 */
	long initTime = 0;

	public byte type = NOTDETECTED;
	/**
	 * -1 until all 8 header bytes are present.
	 */
	private int length = -1;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream(128);
	/**
	 * Snapshot that isValid takes before resetting; once set, getData returns it instead of the
	 * live buffer.
	 */
	private byte[] dataByte;

	EncMessage() {

	}

	EncMessage(byte[] content) throws IOException {
		addData(encPrefix);
		addData(new byte[] { COM0 });
		addData(convLength(content.length));
		addData(content);
		addData(encPostfix);
	}

	EncMessage(byte type, byte[] content) throws IOException {
		addData(encPrefix);
		addData(new byte[] { type });
		addData(convLength(content.length));
		addData(content);
		addData(encPostfix);
	}

	protected static EncMessage getCommandMessage(byte[] command, boolean interrupt) throws IOException {

		EncMessage em = new EncMessage();
		em.addData(encPrefix);
		em.addData(new byte[] { DISPCOMMAND });
		// The length also counts the interrupt flag byte placed before the command.
		em.addData(convLength(command.length + 1));
		em.addData(new byte[] { interrupt ? INTERRUPT : NOINTERRUPT });
		em.addData(command);
		em.addData(encPostfix);

		Logger.log("Enc command request: " + HexConverter.bytesToHex(em.getData()));

		return em;
	}

	public boolean isEmpty() {
		return data.size() == 0;
	}

	private void rememberDataByte() {
		dataByte = data.toByteArray();
	}

	protected boolean isNotLastAnswerPacket() {
		// Index 8 is the first payload byte, right after the prefix, type and length.
		int flagIndex = encPrefix.length + 3;
		byte[] d = getData();
		return d.length <= flagIndex || d[flagIndex] != LASTANSWERPACKET;
	}

	protected boolean isWhole() {

		// A buffer whose first bytes differ from the prefix is discarded, so framing restarts with
		// the next chunk.
		if (!isValidPrefix()) {
			data.reset();
			length = -1;
			type = NOTDETECTED;
		}

		// Needs header, payload and postfix; a 3-byte payload needs 5+3+3+2 = 13 bytes.
		return length > -1
				&& data.size() >= length + encPrefix.length + 3 + encPostfix.length;
	}

	protected void addData(byte[] d) throws IOException {

		data.write(d);

		if (length == -1 && data.size() >= encPrefix.length + 3)
			length = parseLength(data.toByteArray());

		if (type == NOTDETECTED && data.size() >= encPrefix.length + 1)
			type = data.toByteArray()[encPrefix.length];

		if (initTime == 0)
			initTime = NIOServer.currentTimeMillis();
	}

	public byte[] getData() {

		if (dataByte != null)
			return dataByte;

		return data.toByteArray();
	}

	protected byte[] isValid() throws IOException {

		byte[] mes = data.toByteArray();

		// Expects isWhole to have returned true so length is known; the postfix is checked right
		// after the declared payload.
		if ((Arrays.equals(Arrays.copyOfRange(mes, 0, encPrefix.length), encPrefix)
				&& Arrays.equals(Arrays.copyOfRange(mes, encPrefix.length + 3 + length,
						encPrefix.length + 3 + length + encPostfix.length),
						encPostfix))) {

			int whole1stLength = encPrefix.length + 3 + length + encPostfix.length;
			byte[] toReturn = Arrays.copyOfRange(mes, encPrefix.length + 3, encPrefix.length + 3 + length);
			rememberDataByte();

			if (mes.length > whole1stLength) {

				byte[] rest = new byte[mes.length - whole1stLength];
				System.arraycopy(mes, whole1stLength, rest, 0, rest.length);

				data.reset();
				length = -1;
				type = NOTDETECTED;
				initTime = 0;

				// Extra bytes go back through addData so the next frame's type and length are
				// parsed at once.
				addData(rest);
			} else {
				data.reset();
				length = -1;
				type = NOTDETECTED;
				initTime = 0;
			}

			return toReturn;
		}

		return null;
	}

	protected boolean isValidPrefix() {
		// Compares only the bytes received so far, so a partial prefix still passes.
		int n = Math.min(data.size(), encPrefix.length);
		return Arrays.equals(data.toByteArray(), 0, n, encPrefix, 0, n);
	}

	private int parseLength(byte[] beginning) {

		byte[] temp = new byte[2];
		System.arraycopy(beginning, encPrefix.length + 1, temp, 0, 2);

		return convLength(temp);
	}

	private static byte[] convLength(int length) {

		ByteBuffer intBuf = ByteBuffer.allocate(4);
		byte[] l = intBuf.putInt(length).array();
		intBuf.clear();

		// Keeps the low two bytes big-endian: 300 becomes 0x01 0x2C, and values above 65535 keep
		// only their low 16 bits.
		return new byte[] { l[l.length - 2], l[l.length - 1] };
	}

	private static int convLength(byte[] length) {

		// Folds unsigned bytes big-endian: 0x01 0x2C gives 256 + 44 = 300.
		int val = 0;
		for (byte aLength : length) {
			val = val << 8;
			val += aLength & 0xFF;
		}

		return val;
	}
}
