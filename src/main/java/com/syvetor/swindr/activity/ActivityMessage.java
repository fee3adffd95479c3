package com.syvetor.swindr.activity;

public class ActivityMessage extends ActivityBase {
}
