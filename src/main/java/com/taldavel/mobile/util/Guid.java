/*
 * Builds a GUID-shaped uppercase string by MD5-hashing a fixed prefix, the current milliseconds
 * and a random long, then writing the 16 digest bytes as 32 hex digits grouped 8-4-4-4-12.
 */
package com.taldavel.mobile.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Guid
{
	/**
	 * Create a new pseudo GUID from an MD5 hash of the current time and a random number.
	 * 
	 * @return The new pseudo GUID as a String
	 */
	static public String newGuid()
	{
		Random myRand = new Random();
		String sid;
		MessageDigest md5;
		StringBuffer sbValueBeforeMD5 = new StringBuffer( "TaldavelMobile:" );

		try
		{
			// If MD5 is unavailable, md5 stays null, so update below throws into the catch-all and
			// sid becomes empty.
			md5 = MessageDigest.getInstance( "MD5" );
		}
		catch ( NoSuchAlgorithmException ex )
		{
			LogFile.e( "GUID:" + ex );

			md5 = null;
		}

		try
		{
			long timeNow = System.currentTimeMillis();
			long rand = myRand.nextLong();
			
			sbValueBeforeMD5.append( Long.toString( timeNow ) );
			sbValueBeforeMD5.append( ":" );
			sbValueBeforeMD5.append( Long.toString( rand ) );
			
			md5.update( sbValueBeforeMD5.toString().getBytes() );

			byte[] array = md5.digest();
			StringBuffer sb = new StringBuffer();
			
			for ( int j = 0; j < array.length; ++j )
			{
				// Masking and padding give each byte exactly two digits: 0x0A becomes "0a".
				int b = array[ j ] & 0xFF;
				if ( b < 0x10 )
				{
					sb.append( '0' );
				}

				sb.append( Integer.toHexString( b ) );
			}

			sid = sb.toString();
		}
		catch ( Exception e )
		{
			LogFile.e( e );
			sid = "";
		}
		
		sid = sid.toUpperCase();

		StringBuffer guid = new StringBuffer();
		// Inserts four hyphens, turning 32 digits into 36 characters; sid needs at least 20.
		guid.append( sid.substring( 0, 8 ) ).append( "-" ).append( sid.substring( 8, 12 ) ).append( "-" ).append( sid.substring( 12, 16 ) ).append( "-" ).append( sid.substring( 16, 20 ) ).append( "-" ).append( sid.substring( 20 ) );
		
		return guid.toString().toUpperCase();
	}
}
