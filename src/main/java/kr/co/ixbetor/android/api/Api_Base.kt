package kr.co.ixbetor.android.api

/**
 * Body of a server answer whose content is not read (see TokenCallback).
 */
class Api_Base
