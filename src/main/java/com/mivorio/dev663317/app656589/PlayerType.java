package com.mivorio.dev663317.app656589;

// How the audio screens play their tracks; read from PodcastPreferences.
public enum PlayerType {
	STREAM
}
