package com.cyberen.sdk;

public interface SonicSDKConfig {
	// Define your application server -- provide the full URL to the server here
    String URL_SERVER = "http://127.0.0.1:8553";
}
