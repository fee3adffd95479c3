package com.syvetor.swindr.activity;

public class ActivityPayVIP extends ActivityBase {
}
