package com.jp.runtime.web;

public final class R {
    private R() {}
}
