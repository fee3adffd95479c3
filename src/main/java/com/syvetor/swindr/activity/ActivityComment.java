package com.syvetor.swindr.activity;

public class ActivityComment extends ActivityBase {
}
