package com.example.kyrowallet

import androidx.lifecycle.viewModelScope

import com.example.kyrowallet.data.network.Web3Provider
import com.example.kyrowallet.model.Asset

import java.math.BigInteger
import java.math.RoundingMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.web3j.utils.Convert

internal fun WalletViewModel.loadGasEstimateBody(asset: Asset?) {
    viewModelScope.launch(Dispatchers.IO) {

        try {

            // A null asset or any chain other than "ETH" uses BSC.
            val web3 = when (asset?.chain) {
                "ETH" -> Web3Provider.web3eth
                else -> Web3Provider.web3bsc
            }

            // Harga gas dari network
            val gasPrice = web3
                .ethGasPrice()
                .send()
                .gasPrice

            // Estimasi gas limit
            val gasLimit = when (asset?.type) {

                "NATIVE" ->
                    BigInteger.valueOf(21000)

                "ERC20", "BEP20" ->
                    BigInteger.valueOf(65000)

                else ->
                    BigInteger.valueOf(21000)
            }

            // gas fee dalam wei
            val gasFeeWei = gasPrice.multiply(gasLimit)

            // convert ke ETH / BNB
            val gasFee = Convert.fromWei(
                gasFeeWei.toString(),
                Convert.Unit.ETHER
            )

            // Example: 5 gwei × 21000 = 105000 gwei, shown as "0.000105".
            this@loadGasEstimateBody.gasFee =
                gasFee.setScale(
                    6,
                    RoundingMode.HALF_UP
                ).toPlainString()

        } catch (e: Exception) {

            // A failure leaves a fee that does not parse: the send screen shows it as unavailable
            // and keeps Send disabled.
            this@loadGasEstimateBody.gasFee = "unavailable"
        }
    }
}
