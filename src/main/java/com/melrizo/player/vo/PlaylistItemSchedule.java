package com.melrizo.player.vo;

import java.io.Serializable;

public class PlaylistItemSchedule implements Serializable {
}
