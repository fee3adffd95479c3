package com.syvetor.swindr.activity;

public class ActivityDisableAccount extends ActivityBase {
}
