package com.dorvovik.net;

import com.dorvovik.io.DataInputWrapper;

/**
 * The packet that contains the RSA public key for the connection.
 *
 */
public class RSAPublicKeyPacket extends ReactorPacket
{

	/**
	 * The modulus for the public key.
	 */
	public byte[] keyModulus;

	/**
	 * The exponent for the public key.
	 */
	public byte[] keyExponent;



	public RSAPublicKeyPacket( DataInputWrapper in_stream )
	{
		super( PACKET_TYPE_RSA_PUBLIC_KEY );

		// Each part is prefixed by its byte length as an int, first the modulus, then the
		// exponent.
		int modulus_length = in_stream.readInt();
		keyModulus = in_stream.readByteArray(modulus_length);

		int exponent_length = in_stream.readInt();
		keyExponent = in_stream.readByteArray(exponent_length);
	}



}
