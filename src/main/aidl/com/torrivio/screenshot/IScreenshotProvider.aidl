package com.torrivio.screenshot;

interface IScreenshotProvider {
	String takeScreenshot();
	boolean isAvailable();
}
