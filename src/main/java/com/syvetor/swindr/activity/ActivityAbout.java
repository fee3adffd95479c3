package com.syvetor.swindr.activity;

public class ActivityAbout extends ActivityBase {
}
