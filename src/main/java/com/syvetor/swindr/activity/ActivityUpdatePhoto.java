package com.syvetor.swindr.activity;

public class ActivityUpdatePhoto extends ActivityBase {
}
