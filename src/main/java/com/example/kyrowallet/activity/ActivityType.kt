package com.example.kyrowallet.activity

enum class ActivityType { SEND }
