/*
 * Derives an EVM key pair and a TRON key pair from one mnemonic at a given address index. Both
 * come from the same BIP32 master key and differ only in the coin-type level of the path. The
 * result bundles the two checksummed or Base58Check addresses with their hex private keys.
 */
package com.example.kyrowallet.data

import org.tron.trident.core.key.KeyPair
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils

object WalletManager {

    fun getWalletFromIndex(seedPhrase: String, index: Int): WalletResult {
        // The passphrase is null, so the seed depends only on the mnemonic words.
        val seed = MnemonicUtils.generateSeed(seedPhrase, null)
        val master = Bip32ECKeyPair.generateKeyPair(seed)

        // EVM BIP44 ETH/BNB = m/44'/60'/0'/0/index
        val ethVal = Bip32ECKeyPair.deriveKeyPair(master, intArrayOf(
            44 or Bip32ECKeyPair.HARDENED_BIT,
            60 or Bip32ECKeyPair.HARDENED_BIT,
            Bip32ECKeyPair.HARDENED_BIT,
            0, index))
        // BigInteger.toString(16) drops leading zeros. A key whose hex has 63 digits gets one '0'
        // prepended, so it is always 64 characters (32 bytes).
        val ethPriv = ethVal.privateKey.toString(16).padStart(64, '0')
        val evmAddr = Keys.toChecksumAddress(Keys.getAddress(ethVal))

        // TRON BIP44 coin_type=195
        val trxVal = Bip32ECKeyPair.deriveKeyPair(master, intArrayOf(
            44 or Bip32ECKeyPair.HARDENED_BIT,
            195 or Bip32ECKeyPair.HARDENED_BIT,
            Bip32ECKeyPair.HARDENED_BIT,
            0, index))
        val trxPriv = trxVal.privateKey.toString(16).padStart(64, '0')
        // The TRON key pair is rebuilt from the padded hex, so it is the same scalar as trxVal.
        val kp = KeyPair(trxPriv)
        val tronAddr = kp.toBase58CheckAddress()

        return WalletResult(evmAddr, ethPriv, tronAddr, trxPriv)
    }

    data class WalletResult(
        val evmAddress: String = "",
        val evmPrivateKey: String,
        val tronAddress: String,
        val tronPrivateKey: String
    ) {
        /**
         * address and privateKey are aliases for the EVM values only.
         */
        val address: String get() = evmAddress
        val privateKey: String get() = evmPrivateKey
    }
}
