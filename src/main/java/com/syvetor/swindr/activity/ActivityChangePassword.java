package com.syvetor.swindr.activity;

public class ActivityChangePassword extends ActivityBase {
}
