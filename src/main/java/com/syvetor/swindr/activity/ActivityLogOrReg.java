package com.syvetor.swindr.activity;

public class ActivityLogOrReg extends ActivityBase {
}
