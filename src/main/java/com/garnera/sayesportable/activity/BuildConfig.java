package com.garnera.sayesportable.activity;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
