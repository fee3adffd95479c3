package com.syvetor.swindr.activity;

public class ActivityDefaultWeb extends ActivityBase {
}
