package com.syvetor.swindr.activity;

public class ActivityBlockedUsers extends ActivityBase {
}
