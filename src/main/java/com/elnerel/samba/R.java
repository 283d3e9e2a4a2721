package com.elnerel.samba;

public final class R {
}
