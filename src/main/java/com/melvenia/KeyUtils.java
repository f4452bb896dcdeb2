package com.melvenia;

/**
 * Class that contains different key validations.
 */
public class KeyUtils {
	
	/**
	 * Class that validates a key
	 *
	 */
	public static class KeyValidator
	{
		/**
		 * Validate a key
		 * @param key String key to test
		 * @return True if this is a valid key, False otherwise
		 */
		static public boolean isValidKey(String key)
		{
			if(!hasKeyFormat(key))
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Check if this is a valid key format
		 * @param key String key to test
		 * @return True if this key has the correct key format, False otherwise.
		 */
		static public boolean hasKeyFormat(String key) 
		{
			if (key == null) {
				return false;
			}

			// The length is taken before normalization and includes any dashes the caller typed.
			if(key.length()< 15)
			{
				return false;
			}
			
			// getBytes() uses the platform charset. Non-ASCII characters become bytes outside the
			// ranges below, so normalizeKey stops there.
			byte[] keyb = key.getBytes();
			String k = normalizeKey(keyb);
			// A key that starts with a digit normalizes to a leading "-". That gives an empty
			// first part, which fails the length-4 check.
			String[] nums = k.split("-");
			if (nums == null) {
				return false;
			}

			// check there is three parts in the key.
			if (nums.length != 3) {
				return false;
			}

			// check length of part one.
			if (nums[0].length() != 4) {
				return false;
			}

			// check length of part two.
			if (nums[1].length() != 6) {
				return false;
			}

			// check length of part three.
			if (nums[2].length() != 5) {
				return false;
			}

			// the key is correct right now!
			return true;
		}
		
		/**
		 * Get a normalized string from a given key
		 * @param key Key to normalize
		 * @return A normalized key, with upper-case letter groups and digit groups separated by dashes
		 */
		static public String normalizeKey(byte[] key) 
		{
			if (key == null) {
				return "";
			}

			// flag is true at the start of the string or after a letter, and
			// false after a number.
			boolean flag = true;
			StringBuffer tempKey = new StringBuffer("");
			int i = 0;
			while (i < key.length) {
				// A zero byte ends the key, as in a C-style buffer that is longer than its
				// contents.
				if (key[i] == 0) {
					break;
				}
				// save a number.
				if (key[i] >= 48 && key[i] <= 57) {
					if (flag == true) {
						tempKey.append('-');
						flag = false;
					}
					tempKey.append((char) key[i]);
				} else if (key[i] >= 97 && key[i] <= 122) {
					// normalize a lowercase letter.
					if (flag == false) {
						tempKey.append('-');
						flag = true;
					}
					// Subtracting 32 maps 'a'..'z' onto 'A'..'Z'. Example: 'q' (113) becomes 'Q'
					// (81).
					tempKey.append((char) (key[i] - 97 + 65));
				} else // save a capitol letter.
				if (key[i] >= 65 && key[i] <= 90) {
					if (flag == false) {
						tempKey.append('-');
						flag = true;
					}
					tempKey.append((char) key[i]);
				}
				// skip a dash.
				else if (key[i] == '-') {
				}
				// stop at any other character.
				else {
					// Anything that is not a letter, digit or dash ends the scan, and the rest of
					// the input is ignored.
					break;
				}
				i++;
			}
			return tempKey.toString();
		}

	}
}
