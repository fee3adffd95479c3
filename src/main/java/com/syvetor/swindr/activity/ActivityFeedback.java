package com.syvetor.swindr.activity;

public class ActivityFeedback extends ActivityBase {
}
