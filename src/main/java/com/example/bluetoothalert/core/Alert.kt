package com.example.bluetoothalert.core

/** An outstanding alert for one device, keyed by its normalised address. */
data class Alert(
    val address: String,
    val label: String,
    val message: String,
)
