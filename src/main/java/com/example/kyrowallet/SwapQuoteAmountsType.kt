package com.example.kyrowallet

// Return type descriptor for a uint256[] result
class SwapQuoteAmountsType : org.web3j.abi.TypeReference<org.web3j.abi.datatypes.DynamicArray<org.web3j.abi.datatypes.generated.Uint256>>()
