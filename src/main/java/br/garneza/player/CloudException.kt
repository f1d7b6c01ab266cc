package br.garneza.player

class CloudException(val code: Int, message: String) : Exception(message)
