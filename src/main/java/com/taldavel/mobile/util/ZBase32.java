/*
 * Converts between raw bytes and text in the 32-character alphabet held in encoding, packing every
 * 5 bytes (40 bits) into 8 five-bit characters. encode(byte[]) walks whole 5-byte blocks, then
 * emits 2, 4, 5 or 7 characters for a 1 to 4 byte remainder, with no padding. decode pads the text
 * with '=', reads 8-character groups through the decoding table, then cuts the output to data
 * characters times 5 / 8 bytes. decode and encode(byte[]) call init first, so the reverse table
 * exists before any lookup.
 */
package com.taldavel.mobile.util;

import java.util.ArrayList;
import java.util.List;

public class ZBase32
{

    /**
     * A character's index here is its 5-bit value, 0 to 31.
     */
    private static char[] encoding = "ybndrfg8ejkmcpqxot1uwisza345h769".toCharArray();


    /**
     * Indexed by character code, so it has 128 slots. A character at or above 128 throws
     * ArrayIndexOutOfBoundsException, and unlisted characters, '=' included, read as 0. It is
     * volatile so that init's single assignment publishes a fully filled table.
     */
    private static volatile byte[] decoding;

    public ZBase32()
    {
        // Only builds the table, which the static methods also do for themselves.
        init();
    }

    /**
     * Decodes the given Z-Base-32 String into a raw byte array.
     *
     * @param encoded Z-Base-32 input
     *
     * @return a byte array containing binary data.
     */
    public static byte[] decode( String encoded )
    {
        init();

        /*
         * pad the input with '=' so that the tail can be examined
         * as a full group of 8 characters
         */

        //The bits per char is 5
        int bitsPerChar=5;
        // Sizes the '=' padding from the input length. For 10 chars: csize = floor(10 / 1.6) = 6,
        // maxentries = ceil(6 / 5.0) = 2, so 16 '=' are appended. Any input of 2 or more chars
        // gets at least 8.
        int csize = (int) Math.floor(encoded.length() / (8.0 / bitsPerChar));
        int maxentries = (int) Math.ceil(csize / 5.0);
        int fixedlinesize = maxentries * 8; /* account for pad chars */
        StringBuilder b = new StringBuilder(encoded);
        for( int pad = 0; pad < fixedlinesize; pad++ ) {
            b.append("=");
        }//end for
        // Lowercasing lets uppercase input match the lowercase alphabet.
        char[] tempc = b.toString().toLowerCase().toCharArray();

        int nInputPos=0;

        // drop trailing whitespace and hyphens
        int nOutOffset=tempc.length;
        // The text only ends in whitespace or a hyphen when no padding was added, that is, for
        // input shorter than 2 chars.
        while (nOutOffset > 0 && ignore(tempc[nOutOffset - 1]))
        {
            nOutOffset--;
        }
        if (nOutOffset == 0)
        {
            return new byte[0];
        }

        // Every 8 chars in the input equal 5 bytes in the output
        List list= new ArrayList();

        // The loop stops short of the last 8 positions, which the tail branches below decode.
        int nBase32Bytes = nOutOffset - 8 ;

        // next skips whitespace and hyphens, so separators may appear between data characters
        // inside the body.
        nInputPos=next(tempc,0,nBase32Bytes);
        while (nInputPos < nBase32Bytes)
        {
            byte b0 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b1 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b2 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b3 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b4 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b5 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b6 = decoding[tempc[nInputPos]];
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
            byte b7 = decoding[tempc[nInputPos]];

            // Five bytes are rebuilt from eight 5-bit values: 5 bits of b0 plus the top 3 of b1,
            // and so on. The (byte) cast drops any bits shifted above the low 8.
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
            list.add(Byte.valueOf((byte)((b1 << 6) | (b2 << 1) | (b3 >> 4))));
            list.add(Byte.valueOf((byte)((b3 << 4) | (b4 >> 1))));
            list.add(Byte.valueOf((byte)((b4 << 7) | (b5 << 2) | (b6 >> 3))));
            list.add(Byte.valueOf((byte)((b6 << 5) | b7)));
            nInputPos=next(tempc,nInputPos+1,nBase32Bytes);
        }

        // The last group is decoded according to where its padding starts

        if(tempc[nOutOffset-6]=='=')
        {
            byte b0 = decoding[tempc[nOutOffset-8]];
            byte b1 = decoding[tempc[nOutOffset-7]];
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
        }
        else if(tempc[nOutOffset-4]=='=')
        {
            byte b0 = decoding[tempc[nOutOffset-8]];
            byte b1 = decoding[tempc[nOutOffset-7]];
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
            byte b2 = decoding[tempc[nOutOffset-7]];
            byte b3 = decoding[tempc[nOutOffset-6]];
            byte b4 = decoding[tempc[nOutOffset-5]];
            list.add(Byte.valueOf((byte)((b2 << 6) | (b3 << 1) | (b4 >> 4))));
        }
        else if(tempc[nOutOffset-3]=='=')
        {
            byte b0 = decoding[tempc[nOutOffset-8]];
            byte b1 = decoding[tempc[nOutOffset-7]];
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
            byte b2 = decoding[tempc[nOutOffset-7]];
            byte b3 = decoding[tempc[nOutOffset-6]];
            byte b4 = decoding[tempc[nOutOffset-5]];
            list.add(Byte.valueOf((byte)((b2 << 6) | (b3 << 1) | (b4 >> 4))));
            byte b5 = decoding[tempc[nOutOffset-5]];
            byte b6 = decoding[tempc[nOutOffset-4]];
            list.add(Byte.valueOf((byte)((b5 << 4) | (b6 >> 1))));
        }
        else if(tempc[nOutOffset-1]=='=')
        {
            byte b0 = decoding[tempc[nOutOffset-8]];
            byte b1 = decoding[tempc[nOutOffset-7]];
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
            byte b2 = decoding[tempc[nOutOffset-7]];
            byte b3 = decoding[tempc[nOutOffset-6]];
            byte b4 = decoding[tempc[nOutOffset-5]];
            list.add(Byte.valueOf((byte)((b2 << 6) | (b3 << 1) | (b4 >> 4))));
            byte b5 = decoding[tempc[nOutOffset-5]];
            byte b6 = decoding[tempc[nOutOffset-4]];
            list.add(Byte.valueOf((byte)((b5 << 4) | (b6 >> 1))));
            byte b7 = decoding[tempc[nOutOffset-4]];
            byte b8 = decoding[tempc[nOutOffset-3]];
            byte b9 = decoding[tempc[nOutOffset-2]];
            list.add(Byte.valueOf((byte)((b7 << 7) | (b8 << 2) | (b9 >> 3))));
        }
        else
        {
            byte b0 = decoding[tempc[nOutOffset-8]];
            byte b1 = decoding[tempc[nOutOffset-7]];
            list.add(Byte.valueOf((byte)((b0 << 3) | (b1 >> 2))));
            byte b2 = decoding[tempc[nOutOffset-7]];
            byte b3 = decoding[tempc[nOutOffset-6]];
            byte b4 = decoding[tempc[nOutOffset-5]];
            list.add(Byte.valueOf((byte)((b2 << 6) | (b3 << 1) | (b4 >> 4))));
            byte b5 = decoding[tempc[nOutOffset-5]];
            byte b6 = decoding[tempc[nOutOffset-4]];
            list.add(Byte.valueOf((byte)((b5 << 4) | (b6 >> 1))));
            byte b7 = decoding[tempc[nOutOffset-4]];
            byte b8 = decoding[tempc[nOutOffset-3]];
            byte b9 = decoding[tempc[nOutOffset-2]];
            list.add(Byte.valueOf((byte)((b7 << 7) | (b8 << 2) | (b9 >> 3))));
            byte b10 = decoding[tempc[nOutOffset-2]];
            byte b11 = decoding[tempc[nOutOffset-1]];
            list.add(Byte.valueOf((byte)((b10 << 5) | b11)));
        }

        // '=' decodes to 0, so groups read past the end of the data yield extra zero bytes. Every
        // 8 data chars give 5 bytes, so the output is cut to that length.
        int nDataChars = 0;
        // Counts characters that are not whitespace, hyphens or '='. Characters outside the
        // alphabet still count.
        for (int k = 0; k < encoded.length(); k++)
        {
            char c = encoded.charAt(k);
            if (!ignore(c) && c != '=')
            {
                nDataChars++;
            }
        }
        byte[] decoded = toPrimitive((Byte[])list.toArray(new Byte[list.size()]));
        // For "9h" (values 31 and 28): the body gives (31 << 3) | (28 >> 2) = 0xFF followed by
        // four zeros, and the tail adds one more zero. Then 2 * 5 / 8 = 1 keeps just 0xFF.
        // Math.min keeps the copy within the decoded length.
        byte[] result = new byte[Math.min(nDataChars * 5 / 8, decoded.length)];
        System.arraycopy(decoded, 0, result, 0, result.length);
        return result;



    }//end decode( String )

    /**
     * Encodes the given (binary) String into Z-Base-32.
     *
     * @param data String containing the payload
     *
     * @return the Base-32 encoded contents of data.
     */
    public static String encode( String data )
    {
        // Uses the platform default charset, so the same text can encode differently on another
        // system.
        return encode( data.getBytes() );
    }//end encode( String )

    /**
     * Unboxes element by element; a null element would throw NullPointerException.
     */
    private static byte[] toPrimitive(Byte[] data)
    {
        byte[] temp = new byte[data.length];
        for(int i=0;i<data.length;i++)
        {
            temp[i]=data[i];
        }
        return temp;
    }



    /**
     * Returns the prefix before any trailing run of '\0' characters. An all-NUL string gives "",
     * and a string with no trailing NUL comes back unchanged.
     */
    private static String trim(String data)
    {
        char[] chartrim= data.toCharArray();
        int nlast=chartrim.length;

        for (int i = chartrim.length-1; i >= 0; i--)
        {
            if (chartrim[i] == 0)
                {
                    nlast = i;
                }else
                {
                    break; //Get out as soon as a non 0 is found
                }
        }
        String response = data.substring(0,nlast);
        return response;

    }

    /**
     * Same as trim for bytes: [1, 0, 0] gives [1], and all zeros give an empty array.
     */
    private static byte[] trimBytes(byte[] data)
    {
        int nlast=data.length;

        for (int i = data.length-1; i >= 0; i--)
        {
            if (data[i] == 0)
            {
                nlast = i;
            }else
            {
                break; //Get out as soon as a non 0 is found
            }
        }
        byte[] tmp = new byte[nlast];
        for(int i=0;i<nlast;i++)
        {
            tmp[i]=data[i];
        }
        return tmp;

    }


    /**
     * Encodes an array of bytes into zbase-32 format.
     *
     * @param data the byte array of data to encode.
     * @return a z-base-32 encoded string.
     */
    public static String encode( byte[] data )
    {

        init();

        StringBuilder b = new StringBuilder();

        // i is the length rounded down to a multiple of 5, so the loop only touches complete
        // blocks. For 7 bytes, i = 5, leaving 2 for the switch.
        int i = data.length - (data.length % 5);

        int j;
        for (j=0;j<i;j+=5)
        {
            // & 0xff turns a signed byte into 0 to 255 before shifting, so negative bytes do not
            // drag sign bits into the next character. & 0x1f then keeps one 5-bit index.
            b.append(encoding[((data[j]&0xff)>>3)&0x1f]);
            b.append(encoding[((((data[j]&0xff)<<2)|((data[j+1]&0xff)>>6)))&0x1f]);
            b.append(encoding[((data[j+1]&0xff)>>1)&0x1f]);
            b.append(encoding[((((data[j+1]&0xff)<<4)|((data[j+2]&0xff)>>4)))&0x1f]);
            b.append(encoding[((((data[j+2]&0xff)<<1)|((data[j+3]&0xff)>>7)))&0x1f]);
            b.append(encoding[((data[j+3]&0xff)>>2)&0x1f]);
            b.append(encoding[((((data[j+3]&0xff)<<3)|((data[j+4]&0xff)>>5)))&0x1f]);
            b.append(encoding[(data[j+4]&0xff)&0x1f]);
        }

        //the idea is to check the number of remaining elements
        int remainingArray=data.length % 5;

        // Remaining bits are left-aligned and zero-filled in the last character. One byte 0xFF
        // gives 0xFF >> 3 = 31 and (0xFF << 2) & 0x1f = 28, i.e. two characters. Output length is
        // ceil(8 * length / 5) with no '='.
        switch(remainingArray)
        {
            case 1:
                b.append(encoding[((data[i]&0xff)>>3)&0x1f]);
                b.append(encoding[((data[i]&0xff)<<2)&0x1f]);
                break;
            case 2:
                b.append(encoding[((data[i]&0xff)>>3)&0x1f]);
                b.append(encoding[((((data[i]&0xff)<<2)|((data[i+1]&0xff)>>6)))&0x1f]);
                b.append(encoding[((data[i+1]&0xff)>>1)&0x1f]);
                b.append(encoding[((data[i+1])<<4)&0x1f]);
                break;
            case 3:
                b.append(encoding[((data[i]&0xff)>>3)&0x1f]);
                b.append(encoding[((((data[i]&0xff)<<2)|((data[i+1]&0xff)>>6)))&0x1f]);
                b.append(encoding[((data[i+1]&0xff)>>1)&0x1f]);
                b.append(encoding[((((data[i+1]&0xff)<<4)|((data[i+2]&0xff)>>4)))&0x1f]);
                b.append(encoding[((data[i+2]&0xff)<<1)&0x1f]);
                break;
            case 4:
                b.append(encoding[((data[i]&0xff)>>3)&0x1f]);
                b.append(encoding[((((data[i]&0xff)<<2)|((data[i+1]&0xff)>>6)))&0x1f]);
                b.append(encoding[((data[i+1]&0xff)>>1)&0x1f]);
                b.append(encoding[((((data[i+1]&0xff)<<4)|((data[i+2]&0xff)>>4)))&0x1f]);
                b.append(encoding[((((data[i+2]&0xff)<<1)|((data[i+3]&0xff)>>7)))&0x1f]);
                b.append(encoding[((data[i+3]&0xff)>>2)&0x1f]);
                b.append(encoding[((data[i+3]&0xff)<<3)&0x1f]);
                break;

        }

        return( b.toString() );
    }//end encode( byte[] )


    /**
     * Builds a new table and assigns it in one step, so a concurrent decode sees either the old
     * table or the complete new one, never a half-filled array.
     */
    private static void init()
    {
        byte[] table = new byte[128];
        for( int i = 0; i < encoding.length; i++ )
        {
            table[encoding[i]] = (byte)i;
        }
        decoding = table;
    }//end init()

    /*
     * Characters skipped while decoding: whitespace, line-breaks
     * and hyphens.
     */
    private static boolean ignore( char c )
    {
        return( c == '\n' || c == '\r' || c == '\t' || c == ' ' || c == '-' );
    }

    /**
     * Returns the first index from i whose character is not ignored. It stops at n even if that
     * character is whitespace, and returns i unchanged when i is already at or beyond n.
     */
    private static int next( char[] chars, int i, int n )
    {
        while( i < n && ignore( chars[i] ) ) {
            i++;
        }
        return( i );
    }

}
//end ZBase32
