/*
 * Implements EAX authenticated encryption over one AES key. The outer object encrypts the zero
 * block once and derives its doublings, which serve as the OMAC tweaks. A Nonce runs OMAC over the
 * tag-0 block and the nonce, stopping short of the last encryption, so createCounter only mixes in
 * a sequence number and encrypts once. A Message runs AES-CTR from that counter start. An
 * Authenticator streams header and ciphertext into two OMAC chains, and calculateTag combines them
 * with the counter start.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.crypto.impl.AesContext.Block;
import com.ralrito.ionport.crypto.impl.AesContext.SecureBlock;
import com.ralrito.ionport.util.ArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class EaxAesContext
{
	/**
	 * Pairs a nonce with a CTR cipher on the shared AES key; counterStart is kept because
	 * calculateTag XORs it into the tag.
	 */
	public static class Message
	{
		public Nonce nonce;

		private AesCtrContext cipher;

		private SecureBlock counterStart;
		
		public Message(Nonce nonce, long sequenceNumber) throws GeneralSecurityException
		{
			this.nonce = nonce;

			this.cipher = new AesCtrContext(nonce.context.aesContext);

			initialize(sequenceNumber);
		}

		/**
		 * Leaves counterStart unset; initialize must run before crypt, calculateTag or destroy.
		 */
		public Message(Nonce nonce)
		{
			this.nonce = nonce;

			this.cipher = new AesCtrContext(nonce.context.aesContext);
		}

		public void destroy()
		{
			this.cipher.destroy();
			this.counterStart.destroy();
		}

		public void crypt(byte[] dest, int offset, byte[] src, int size) throws GeneralSecurityException
		{
			this.cipher.crypt(dest, offset, src, size);
		}

		public void reset(Message message)
		{
		}

		/**
		 * Swaps in the counter start for a new sequence number and hands it to the CTR cipher as
		 * its starting counter.
		 */
		public void initialize(long sequenceNumber) throws GeneralSecurityException 
		{
			this.counterStart = this.nonce.createCounter(sequenceNumber);

			this.cipher.resetCounter(this.counterStart.data);
		}	
	}

	public static class Nonce
	{
		EaxAesContext context;

		byte[] data = new byte[CipherSuiteImplEaxAes256.NONCE_SIZE];

		AesContext.Block ctrOmacPrecalc;
		
		/**
		 * nonceData is zero-padded or cut to NONCE_SIZE. The copy of E(0) stands for the encrypted
		 * tag-0 block. The first nonce block is XORed in and encrypted, then the bytes from
		 * BLOCK_SIZE on and the full-block tweak are XORed in, leaving the final encryption to
		 * createCounter.
		 */
		public Nonce(EaxAesContext context, byte[] nonceData) throws GeneralSecurityException
		{
			this.context = context;
			
			this.data = Arrays.copyOf(nonceData, CipherSuiteImplEaxAes256.NONCE_SIZE);
			
			this.ctrOmacPrecalc = new SecureBlock();
			ctrOmacPrecalc.data = Arrays.copyOf(context.encryptedZero.data, context.encryptedZero.data.length);
			ArrayUtils.xor_block(ctrOmacPrecalc.data, this.data, ctrOmacPrecalc.data.length);
			context.encryptBlock(ctrOmacPrecalc.data, ctrOmacPrecalc.data);
			ArrayUtils.xor_block(ctrOmacPrecalc.data, 0, this.data, AesContext.BLOCK_SIZE, ctrOmacPrecalc.data.length);
			ArrayUtils.xor_block(ctrOmacPrecalc.data, context.encryptedZeroMul2.data, ctrOmacPrecalc.data.length);
		}
		
		/**
		 * Bytes 8 to 15 of a copy of the precomputed block, read as a signed 64-bit value, are
		 * XORed with sequenceNumber and written back, and the block is then encrypted. For
		 * example, low bytes ending 05 with sequence number 3 become 06. The precomputed block
		 * itself is untouched.
		 */
		public SecureBlock createCounter(long sequenceNumber) throws GeneralSecurityException 
		{
			SecureBlock counter = new SecureBlock();
			
			counter.data = Arrays.copyOf(ctrOmacPrecalc.data, ctrOmacPrecalc.data.length);
			byte[] temp = new byte[8];
			System.arraycopy(counter.data, 8, temp, 0, 8);
			BigInteger biCounterLowBits = new BigInteger(temp);
			BigInteger biSequenceNumber = new BigInteger(""+sequenceNumber);
			BigInteger result = biCounterLowBits.xor(biSequenceNumber);
			byte[] resBuf = ArrayUtils.bigIntegerToByteArray(result, 8);
			System.arraycopy(resBuf, 0, counter.data, 8, 8);

			context.encryptBlock(counter.data, counter.data);

			return counter;
		}
	}

	/**
	 * Each chain keeps its last block unencrypted, with residualPos counting its bytes, so
	 * calculateTag can still pad and tweak it. reset must run before the first add, because the
	 * constructor leaves both positions at 0.
	 */
	public static class Authenticator
	{
		private SecureBlock authAccHeader;

		private SecureBlock authAccCipher;

		private int residualPosHeader;

		private int residualPosCipher;

		private EaxAesContext context;

		public Authenticator(EaxAesContext context)
		{	
			this.context = context;
	
			this.authAccHeader = new SecureBlock();
			this.authAccCipher = new SecureBlock();
		}

		public void destroy()
		{
			if (this.authAccHeader != null)
			{
				this.authAccHeader.destroy();
			}

			if (this.authAccCipher != null)
			{
				this.authAccCipher.destroy();
			}
		}

		/**
		 * Fills the pending block first. Then, for each full input block, it encrypts the pending
		 * one and XORs the new one in. For the tail, it encrypts a full pending block and restarts
		 * at 0. Input ending on a block boundary stays pending. After reset, 5 bytes encrypt the
		 * domain block and leave residualPosHeader at 5.
		 */
		public void addHeader(byte[] data, int startIndex, int len) throws GeneralSecurityException 
		{
			while (this.residualPosHeader != this.authAccHeader.data.length && len > 0)
			{
				this.authAccHeader.data[this.residualPosHeader++] ^= data[startIndex++];

				len--;
			}

			while (len >= this.authAccHeader.data.length)
			{
				this.context.encryptBlock(this.authAccHeader.data, this.authAccHeader.data);
				ArrayUtils.xor_block(this.authAccHeader.data, 0, data, startIndex, this.authAccHeader.data.length);

				startIndex += this.authAccHeader.data.length;
				len -= this.authAccHeader.data.length;

				this.residualPosHeader = this.authAccHeader.data.length;
			}

			while (len > 0)
			{
				if (this.residualPosHeader == this.authAccHeader.data.length)
				{
					this.context.encryptBlock(this.authAccHeader.data, this.authAccHeader.data);
					this.residualPosHeader = 0;
				}

				this.authAccHeader.data[this.residualPosHeader++] ^= data[startIndex++];

				len--;
			}
		}

		/**
		 * Same scheme as addHeader, over the ciphertext chain.
		 */
		public void addCipherText(byte[] data, int startIndex, int len) throws GeneralSecurityException 
		{
			while (this.residualPosCipher != this.authAccCipher.data.length && len > 0)
			{
				this.authAccCipher.data[this.residualPosCipher++] ^= data[startIndex++];

				len--;
			}

			while (len >= this.authAccCipher.data.length)
			{
				this.context.encryptBlock(this.authAccCipher.data, this.authAccCipher.data);
				ArrayUtils.xor_block(this.authAccCipher.data, 0, data, startIndex, this.authAccCipher.data.length);

				startIndex += this.authAccCipher.data.length;
				len -= this.authAccCipher.data.length;

				this.residualPosCipher = this.authAccCipher.data.length;
			}

			while (len > 0)
			{
				if (this.residualPosCipher == this.authAccCipher.data.length)
				{
					this.context.encryptBlock(this.authAccCipher.data, this.authAccCipher.data);
					this.residualPosCipher = 0;
				}

				this.authAccCipher.data[this.residualPosCipher++] ^= data[startIndex++];

				len--;
			}
		}

		/**
		 * Works on copies, so both chains can keep growing. A partial block gets 0x80 after its
		 * last byte plus the 4L tweak, while a full one gets the 2L tweak; each is then encrypted
		 * to end its OMAC. With 5 header bytes, byte 5 gets 0x80. The tag is both OMACs XORed with
		 * the message's counter start.
		 */
		public Block calculateTag(Message message) throws GeneralSecurityException 
		{
			Block tag = new Block();
			SecureBlock temp = new SecureBlock();

			temp.data = Arrays.copyOf(this.authAccHeader.data, this.authAccHeader.data.length);
			
			if (this.residualPosHeader < this.authAccHeader.data.length)
			{
				temp.data[this.residualPosHeader] ^= 0x80;
				ArrayUtils.xor_block(temp.data, this.context.encryptedZeroMul4.data, temp.data.length);
			}
			else
			{
				ArrayUtils.xor_block(temp.data, this.context.encryptedZeroMul2.data, temp.data.length);
			}

			this.context.encryptBlock(tag.data, temp.data);

			temp.data = Arrays.copyOf(this.authAccCipher.data, this.authAccCipher.data.length);
			
			if (this.residualPosCipher < this.authAccCipher.data.length)
			{
				temp.data[this.residualPosCipher] ^= 0x80;
				ArrayUtils.xor_block(temp.data, this.context.encryptedZeroMul4.data, temp.data.length);
			}
			else
			{
				ArrayUtils.xor_block(temp.data, this.context.encryptedZeroMul2.data, temp.data.length);
			}

			this.context.encryptBlock(temp.data, temp.data);

			ArrayUtils.xor_block(tag.data, temp.data, temp.data.length);
			ArrayUtils.xor_block(tag.data, message.counterStart.data, tag.data.length);

			return tag;
		}

		/**
		 * Loads blocks ending in 1 and 2 as each chain's first block and marks them full, so the
		 * first add encrypts them before XORing input.
		 */
		public void reset()
		{
			Arrays.fill(this.authAccHeader.data, (byte) 0);
			this.authAccHeader.data[this.authAccHeader.data.length - 1] = 1;

			Arrays.fill(this.authAccCipher.data, (byte) 0);
			this.authAccCipher.data[this.authAccCipher.data.length - 1] = 2;

			this.residualPosHeader = this.authAccHeader.data.length;
			this.residualPosCipher = this.authAccCipher.data.length;
		}
	}

	private AesEncryptContext aesContext;

	/**
	 * AES of the zero block (L); Nonce reuses it as the encrypted tag-0 block.
	 */
	private SecureBlock encryptedZero;

	/**
	 * 2L, the tweak for a full final block.
	 */
	private SecureBlock encryptedZeroMul2;

	/**
	 * 4L, the tweak for a padded final block.
	 */
	private SecureBlock encryptedZeroMul4;

	public static EaxAesContext create(Key key) throws GeneralSecurityException
	{
		return new EaxAesContext(key, key.data.length);
	}
	
	private EaxAesContext(Key key, int keySize) throws GeneralSecurityException
	{
		this.aesContext = new AesEncryptContext(key, keySize);

		this.encryptedZero = new SecureBlock();
		
		Arrays.fill(this.encryptedZero.data, (byte) 0);
		
		this.aesContext.encryptBlock(this.encryptedZero.data, this.encryptedZero.data);

		this.encryptedZeroMul2 = new SecureBlock();
		this.encryptedZeroMul2.data = Arrays.copyOf(this.encryptedZero.data, this.encryptedZero.data.length);
		mul2Block(this.encryptedZeroMul2);

		this.encryptedZeroMul4 = new SecureBlock();
		this.encryptedZeroMul4.data = Arrays.copyOf(this.encryptedZeroMul2.data, this.encryptedZeroMul2.data.length);
		mul2Block(this.encryptedZeroMul4);
	}
	
	/**
	 * Doubles the block in place as one big-endian number: each byte shifts left, taking its
	 * successor's top bit, and if byte 0's top bit was set the last byte is XORed with 0x87. A
	 * block starting 0x80 and ending 0x01 thus ends 0x85.
	 */
	private void mul2Block(Block block)
	{
		int index = 0;

		byte sTabIndex = (byte)((ArrayUtils.byteToInt(block.data[index])) >> 7);

		for (int k = 0; k < block.data.length - 1; k++)
		{
			block.data[index] = (byte) ((ArrayUtils.byteToInt(block.data[index])) << 1 | (ArrayUtils.byteToInt(block.data[index + 1])) >> 7);
			index++;
		}

		byte[] sTab = {0x00, (byte) 0x87};

		block.data[index] = (byte)(((ArrayUtils.byteToInt(block.data[index]) << 1) ^ ArrayUtils.byteToInt(sTab[sTabIndex])));
	}
	
	/**
	 * Callers pass the same array as source and destination to encrypt in place.
	 */
	void encryptBlock(byte[] dest, byte[] src) throws GeneralSecurityException 
	{
		this.aesContext.encryptBlock(dest, src);
	}

	public Nonce createNonce(byte[] nonceData) throws GeneralSecurityException 
	{
		return new Nonce(this, nonceData);
	}
}
