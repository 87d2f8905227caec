package com.example.kyrowallet.activity

enum class ActivityStatus { SUBMITTED, PENDING, CONFIRMED, FAILED }
