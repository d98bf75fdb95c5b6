package com.io.crash.nineoutoften;

/**
 * Keys for BackgroundHelper settings. Toggle settings hold Boolean values, HeroLanguage holds
 * one of the spinner's String choices and LocalServer the local server's address.
 */
public enum Setting
{
	AutoAccept, // Automatically accept matches when they pop
	ChatSignature, // Add chat signature
	MatchSound, // Play Dota's match ready sound when a match is found
	SaveID, // Save the last desktop ID entered
	ScreenLock, // Keep screen on
	StartScreen, // Skip the start screen when starting app
	HeroLanguage, // language of hero names in the client
	UseLocalhost, // Connect to the local server
	UseRouter, // Use the router
	UseTestServer, // Use the test server on the router
	LocalServer // Address of the local server
}
