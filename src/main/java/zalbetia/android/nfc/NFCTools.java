package zalbetia.android.nfc;

public class NFCTools {

	/** "0a1B" to {0x0a, 0x1b}. */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
