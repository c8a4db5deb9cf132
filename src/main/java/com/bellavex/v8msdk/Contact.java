package com.bellavex.v8msdk;

import java.util.Arrays;

/**
 *
 * Contact information (phone number and name) stored on V8M tags in a compact 24-byte form.
 */

public class Contact {

    /*
        Storage of data detected over bluetooth
     */
    public String phone = "";               // Phone number associated with a card (up to 12 digits, optional leading '+')
    public String name = "";                // Name for the contact

    /*
        Lookup table for Pearson hashing.
     */
    private static final int[] PEARSON_ARRAY =
        {154, 70, 79, 202, 177, 219, 84, 63, 149, 238, 40, 220, 37, 249, 178, 34, 127, 175, 110, 243, 117, 162, 86,
         112, 91, 243, 57, 14, 18, 117, 166, 250, 223, 151, 234, 118, 154, 36, 200, 136, 106, 84, 17, 147, 123, 146,
         96, 181, 210, 144, 80, 162, 93, 44, 107, 237, 165, 169, 2, 31, 224, 91, 53, 97, 28, 80, 83, 179, 163, 43, 29,
         150, 98, 143, 126, 8, 152, 210, 150, 68, 61, 169, 184, 55, 53, 167, 233, 207, 254, 146, 167, 130, 103, 73, 22,
         106, 240, 61, 5, 167, 75, 143, 91, 202, 206, 193, 105, 207, 89, 93, 197, 227, 39, 61, 61, 185, 233, 146, 148,
         195, 246, 26, 33, 136, 76, 55, 202, 110, 162, 255, 114, 188, 240, 178, 25, 221, 9, 44, 242, 0, 63, 243, 25,
         57, 27, 38, 71, 53, 181, 98, 68, 78, 69, 104, 66, 242, 160, 169, 204, 190, 178, 17, 192, 9, 111, 22, 92, 29,
         132, 14, 200, 3, 213, 237, 107, 154, 66, 172, 246, 166, 144, 201, 247, 107, 23, 255, 63, 33, 224, 186, 175, 18,
         148, 57, 140, 21, 175, 118, 235, 170, 65, 230, 24, 224, 64, 131, 41, 201, 177, 240, 75, 148, 134, 204, 132, 242,
         207, 54, 35, 210, 106, 157, 191, 140, 214, 225, 70, 248, 85, 210, 241, 205, 201, 118, 217, 35, 75, 16, 180,
         212, 26, 137, 44, 51, 79, 194, 213, 240, 181, 186, 160, 102, 175, 101, 107, 234};


    /**
     * Checksum used for encoding/decoding contact records read from tags.
     *
     * @param in byte array to hash
     * @param size length of array
     * @return Resulting 8-bit hash as a signed byte
     */
    private static byte pearson_do(byte in[], int size)
    {
        // Starts at 0 and hashes each byte with the running value to index the table. A size of 0
        // returns 0.
        byte hi = 0;
        for (int i=0; i<size; i++)
        {
            int index = ((hi ^ (in[i])) & 0xff);
            hi = (byte) (PEARSON_ARRAY[index] & 0xff);
        }
        return hi;
    }

    private static int pearson_16(byte in[], int size)
    {
        // pearson_do returns a signed byte, so a high byte of 0x80 or more sign-extends. For
        // example, 0x9A and 0x3F give 0xFFFF9A3F. Callers mask the result, which drops those bits.
        int ret1 = pearson_do(in, size) << 8;

        // The low byte hashes the same input with its first byte incremented. The first byte is
        // restored afterwards, so the caller's array ends unchanged. Requires size of at least 1.
        in[0] = (byte)((in[0]+1) & 0xff);
        int ret2 = 0xff & pearson_do(in, size);
        int ret = (ret1 | ret2);
        in[0] = (byte) ((in[0]-1) & 0xff);
        return ret;
    }

    /*
Multiple precision arithmetic.
 */

    /**
     * Add (u_int8_t)n to the big-endian number in digits.
     *
     * @param digits big-endian number
     * @param ebrain number of bytes in digits
     * @param n value to add
     */
    private static void mp_add_n(byte[] digits, int ebrain, int n) {
        // Carries from the last byte toward the first. Overflow past the first byte is dropped;
        // for example, {0x00,0xFF} plus 1 gives {0x01,0x00}.
        int i, carry = n;
        for (i = 0; i < ebrain; i++) {
            carry += digits[ebrain - 1 - i] & 0xFF;
            digits[ebrain - 1 - i] = (byte) (carry & 0xFF);
            carry >>= 8;
        }
    }

    /**
     * Multiply number in digits by (u_int8_t)mulint
     *
     * @param digits big-endian number
     * @param ebrain number of bytes in digits
     * @param mulint multiplier
     */
    private static void mp_mul_by_n(byte[] digits, int ebrain, int mulint) {
        // The carry beyond the first byte is dropped. Multipliers here are at most 42, so the
        // carry stays small.
        int i, carry = 0;
        for (i = 0; i < ebrain; i++) {
            carry += (digits[ebrain - 1 - i] & 0xFF) * mulint;
            digits[ebrain - 1 - i] = (byte) (carry & 0xFF);
            carry >>= 8;
        }
    }

    /**
     *
     * Repeatedly divide src by div, writing the remainders to dst as base-div digits
     * (least significant last). src is modified.
     *
     * @param src big-endian number
     * @param srclen number of bytes in src
     * @param dst output digits
     * @param dstlen number of digits to produce
     * @param div base
     */
    private static void uncompress(byte[] src, int srclen, byte[] dst, int dstlen,
                                   int div) {
        // Long division from the most significant byte, with digits filled from the end. For
        // example, 256 in base 11 with 3 digits gives {2,1,3}. src is left holding the quotient.
        int i, j;
        for (i = 0; i < dstlen; i++) {
            int mod = 0;
            for (j = 0; j < srclen; j++) {
                int cur = ((mod << 8) + (src[j] & 0xFF));
                src[j] = (byte) ((cur / div) & 0xFF);
                mod = (cur % div);
            }
            dst[dstlen - i - 1] = (byte) (mod & 0xFF);
        }
    }

    private static String show_phone(boolean add_plus, byte[] in) {
        StringBuilder sb = new StringBuilder();
        if (add_plus) sb.append('+');

        // Always produces 12 characters after the optional '+'. Digit values 0..9 become '0'..'9';
        // anything else, such as the 10 that phone_c2b gives to non-digits, becomes a space.
        for (int i = 0; i < 12; i++) {
            byte b = 32;
            if (in[i] >= 0 && in[i] < 10) b = (byte) ((in[i] + '0') & 0xFF);
            sb.append((char)b);
        }
        return sb.toString();
    }

    private static void decode_email(byte[] in) {
        for (int i = 0; i < 25; i++) {
            byte b = 0;
            char c = 0;
            // 0..25 map to 'A'..'Z'. 26..35 plus 22 map to '0'..'9'. 36 and any unlisted value map
            // to a space. Lowercase does not survive encoding, because encode folds case.
            if (in[i] >= 0 && in[i] < 26) c = 'A';
            else if (in[i] >= 26 && in[i] < 36) c = 22;   // 26..35 -> '0'..'9'
            else if (in[i] == 37) b = '@';
            else if (in[i] == 38) b = '.';
            else if (in[i] == 39) b = '_';
            else if (in[i] == 40) b = '-';
            else if (in[i] == 41) b = '+';
            else b = ' ';

            in[i] = b != 0 ? b : (byte) ((in[i] + c) & 0xFF);
        }
    }

    /**
     * Decode Contact from [24]-byte representation. The input array is modified.
     *
     * @param in input data
     * @return new Contact object (or null on checksum mismatch)
     */
    static Contact decode(byte[] in) {
        //first, verify that it's data indeed
        int checksum = (in[17] & 0xFF) << 8;
        // Byte 17 and the top six bits of byte 18 hold the checksum. They are zeroed before
        // hashing because encode hashed with them zero. Requires at least 24 bytes.
        checksum |= in[18] & 0xFF & 0xFC;
        in[17] = 0;
        in[18] &= 3;
        if ((pearson_16(in, 24) & 0xFFFC) != checksum) return null;
        // The top bit of byte 0 is the '+' flag. It is masked off before the name digits are
        // extracted.
        boolean add_plus = ((in[0] & 0x80) != 0);

        byte email[] = new byte[25];
        byte tmp[] = new byte[17];
        System.arraycopy(in, 0, tmp, 0, 17);
        tmp[0] &= 0x7F;
        // 17 bytes hold 25 base-42 name symbols.
        uncompress(tmp, 17, email, 25, 42);

        byte phone[] = new byte[12];
        // Bytes 18..23, with byte 18 cut to its low two bits, hold 12 base-11 phone symbols. Only
        // the first 6 bytes of tmp are used.
        System.arraycopy(in, 18, tmp, 0, 6);
        tmp[0] &= 3;
        uncompress(tmp, 6, phone, 12, 11);


        Contact contact = new Contact();
        contact.phone = show_phone(add_plus, phone);
        // This exact padded string is treated as an empty phone.
        if (contact.phone.equals("0           ")) contact.phone = "";
        decode_email(email);
        contact.name = new String(email);
        // This exact padded string is treated as an empty name.
        if (contact.name.equals("0                        ")) contact.name = "";

        return contact;
    }


    /**
     * Non-digits become 10, so the phone alphabet has 11 symbols.
     */
    private static byte phone_c2b(byte c) {
        if (c >= '0' && c <= '9') return (byte) (c - '0');
        return 10;
    }
    /**
     * Case is folded. '0'..'9' map to 26..35, and any unsupported character becomes 36, a space.
     */
    private static byte email_c2b(byte c) {
        if (c >= 'a' && c <= 'z') return (byte) (c - 'a');
        else if (c >= 'A' && c <= 'Z') return (byte) (c - 'A');
        else if (c >= '0' && c <= '9') return (byte) (c - 22);
        else if (c == ' ') return 36;
        else if (c == '@') return 37;
        else if (c == '.') return 38;
        else if (c == '_') return 39;
        else if (c == '-') return 40;
        else if (c == '+') return 41;
        return 36;
    }


    /**
     * Encode Contact to a new 24-byte buffer.
     *
     * @param phoneStr phone number, optionally starting with '+'
     * @param emailStr contact name
     * @return encoded byte array
     */
    static byte[] encode(String phoneStr, String emailStr) {
        // Both strings must be non-null. The phone is truncated to 13 characters and the name to
        // 25. Characters are cast to bytes.
        byte ret[] = new byte[24];
        byte phone[] = new byte[13];
        byte email[] = new byte[25];

        int i, pstart;
        for (i = 0; i < 13; i++)
            phone[i] = (byte) (i < phoneStr.length() ? phoneStr.charAt(i) : ' ');
        for (i = 0; i < 25; i++)
            email[i] = (byte) (i < emailStr.length() ? emailStr.charAt(i) : ' ');

        // When the phone starts with '+', its 12 digits are read from index 1.
        pstart = phone[0] == '+' ? 1 : 0;

        byte seven[] = new byte[17];
        byte six[] = new byte[6];

        Arrays.fill(ret, (byte) 0);
        Arrays.fill(seven, (byte) 0);
        // 42^25 is about 2^134.8, so the result fits in 135 bits. That leaves the top bit of byte
        // 0 free for the '+' flag.
        for (i = 0; i < 25; i++) {
            mp_mul_by_n(seven, 17, 42);
            mp_add_n(seven, 17, email_c2b(email[i]));
        }

        System.arraycopy(seven, 0, ret, 0, 17);


        if (phone[0] == '+') ret[0] |= 0x80;// +

        Arrays.fill(six, (byte) 0);
        // 11^12 is about 2^41.5, which fits in the low two bits of byte 18 plus bytes 19..23. That
        // leaves the top six bits of byte 18 for the checksum.
        for (i = 0; i < 12; i++) {
            mp_mul_by_n(six, 6, 11);
            mp_add_n(six, 6, phone_c2b(phone[pstart + i]));
        }
        System.arraycopy(six, 0, ret, 18, 6);


        // Hashed while byte 17 and the top bits of byte 18 are zero, matching what decode clears
        // before checking.
        i = pearson_16(ret, 24);
        ret[17] = (byte) ((i >> 8) & 0xFF);
        // Only the top six bits of the low hash byte are kept, so the two phone bits in byte 18
        // are preserved.
        ret[18] = (byte) ((i & 0xFC) | (ret[18] & 0xFF));

        return ret;
    }

}
