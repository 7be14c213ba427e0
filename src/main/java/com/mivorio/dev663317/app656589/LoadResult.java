package com.mivorio.dev663317.app656589;

/**
 * The station info HtmlInfoTask read from a station's status page, as its load listeners get it.
 */
final class LoadResult extends ShoutcastInfo {
}
