package com.syvetor.swindr.activity;

public class ActivityChangeEmail extends ActivityBase {
}
