/*
 * Produces an RSA-encrypted copy of another packet's complete byte form, its header included. The
 * encrypted bytes are framed in a new header of type PACKET_TYPE_ENCRYPTED. The cipher is created
 * in the constructor and initialised with the public key on every call to getPacketAsArray.
 */
package com.dorvovik.net;

import com.dorvovik.Console;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Wraps another packet and encrypts it with an RSA public key when written.
 *
 */
public class EncryptedPacket extends ReactorPacket
{

	/**
	 * The packet that needs to be encrypted
	 *
	 */
	private ReactorPacket reactorPacket;

	/**
	 * Encryption engine
	 *
	 */
	private Cipher blockCipher;

	/**
	 * The public key to be used for the encryption
	 *
	 */
	private PublicKey publicKey;

	public EncryptedPacket( ReactorPacket packet, PublicKey key )
	{
		super( PACKET_TYPE_ENCRYPTED );

		reactorPacket = packet;

		try
		{
			blockCipher = Cipher.getInstance( "RSA/NONE/OAEPPadding" );
		}
		catch( NoSuchAlgorithmException e )
		{
		}
		catch( NoSuchPaddingException e )
		{
		}

		publicKey = key;
	}

	/**
	 * Returns the provided packet encrypted using the provided public key
	 *
	 */
	public byte[] getPacketAsArray()
	{
		byte[] bs;
		byte[] packet_data = reactorPacket.getPacketAsArray();


		try
		{
			Console.println( "encoding totally " + packet_data.length );
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream( bout );
			dout.writeShort( PACKET_TYPE_ENCRYPTED );
			// This zero is a placeholder for the length; bytes 2 to 5 are overwritten once the
			// encrypted size is known.
			dout.writeInt( 0 );

			int encoded_count = 0;
			blockCipher.init( Cipher.ENCRYPT_MODE, publicKey );

			// The plaintext is split into chunks of the cipher's block size, and each chunk is
			// encrypted by its own doFinal call. With a block size of 100, 250 bytes become chunks
			// of 100, 100 and 50.
			int input_size = blockCipher.getBlockSize();

			while( encoded_count < packet_data.length )
			{
				int len = packet_data.length - encoded_count;
				if( len > input_size )
				{
					len = input_size;
				}

				Console.println( "encoding block of length " + len );

				byte[] encoded_data = blockCipher.doFinal( packet_data, encoded_count, len );
				bout.write( encoded_data );
				encoded_count += len;
				Console.println( "block encoded of length " + encoded_data.length );
			}

			bs = bout.toByteArray();

			// The stored length counts only the encrypted blocks after the 6-byte header, written
			// big-endian like ReactorPacket's own header.
			int plen = bs.length - ReactorPacket.getHeaderSize();
			bs[2] = (byte)( ( plen >> 24 ) & 0xff );
			bs[3] = (byte)( ( plen >> 16 ) & 0xff );
			bs[4] = (byte)( ( plen >> 8 ) & 0xff );
			bs[5] = (byte)( plen & 0xff );
		}
		catch( Exception e )
		{
			// Any failure during encoding yields an empty array rather than an exception.
			Console.println( "Could not encode packet", e );
			bs = new byte[ 0 ];
		}
		return bs;
	}



}
