package com.example.kyrowallet
