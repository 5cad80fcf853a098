package com.sms.slopro;

public final class R {
    public static final class array {
        public static final int playback_speeds=0x7f080000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int clip_button=0x7f040000;
        public static final int slo_button=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int thumbnail_height=0x7f050003;
        public static final int thumbnail_spacing=0x7f050004;
        public static final int thumbnail_width=0x7f050002;
        public static final int timeline_clip_epsilon=0x7f05000c;
        public static final int timeline_content_corner_radius=0x7f05000b;
        public static final int timeline_contents_padding=0x7f05000a;
        public static final int timeline_cover_padding=0x7f050009;
        public static final int timeline_cover_radius=0x7f050007;
        public static final int timeline_cover_stroke_width=0x7f050008;
        public static final int timeline_text_padding=0x7f05000d;
        public static final int trash_icon_height=0x7f050006;
        public static final int trash_icon_width=0x7f050005;
    }
    public static final class drawable {
        public static final int clip_in=0x7f020000;
        public static final int clip_out=0x7f020001;
        public static final int edit_pause=0x7f020002;
        public static final int edit_play=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int play_pause_button=0x7f020005;
        public static final int playhead=0x7f020006;
        public static final int pro_upgrade_background=0x7f020007;
        public static final int slo_in=0x7f020008;
        public static final int slo_out=0x7f020009;
        public static final int trash=0x7f02000a;
        public static final int video_import=0x7f02000b;
        public static final int video_new=0x7f02000c;
        public static final int water_mark=0x7f02000d;
    }
    public static final class id {
        public static final int button1=0x7f0b000f;
        public static final int button2=0x7f0b0017;
        public static final int button_clip_in=0x7f0b0011;
        public static final int button_clip_out=0x7f0b0014;
        public static final int button_slo_in=0x7f0b0012;
        public static final int button_slo_out=0x7f0b0013;
        public static final int cancel_export_button=0x7f0b0009;
        public static final int export_button=0x7f0b0008;
        public static final int export_filename=0x7f0b0007;
        public static final int import_button=0x7f0b001a;
        public static final int loading=0x7f0b000b;
        public static final int myVideo=0x7f0b000e;
        public static final int play_button=0x7f0b0015;
        public static final int pro_upgrade_banner=0x7f0b0000;
        public static final int record_button=0x7f0b001b;
        public static final int scrubber=0x7f0b0016;
        public static final int selection_toggle_button=0x7f0b0006;
        public static final int speedControl=0x7f0b0018;
        public static final int textView1=0x7f0b0001;
        public static final int textView2=0x7f0b0002;
        public static final int thumbnail_checkmark=0x7f0b000d;
        public static final int thumbnail_gridview=0x7f0b000a;
        public static final int thumbnail_image=0x7f0b000c;
        public static final int thumbnail_imported_view=0x7f0b0004;
        public static final int timeline_control=0x7f0b0010;
        public static final int trash=0x7f0b0005;
        public static final int videos_title=0x7f0b0003;
        public static final int watermark_image=0x7f0b0019;
    }
    public static final class integer {
        public static final int no_video_notification_y_percent=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int export_dialog=0x7f030001;
        public static final int import_video=0x7f030002;
        public static final int speed_dropdown_item=0x7f030003;
        public static final int thumbnail=0x7f030004;
        public static final int video_player=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int action_settings=0x7f070003;
        public static final int app_name=0x7f070001;
        public static final int cancel_export_button_text=0x7f070013;
        public static final int checkmark_description=0x7f07001a;
        public static final int clip_in_button_name=0x7f070009;
        public static final int clip_out_button_name=0x7f07000a;
        public static final int export_button_text=0x7f070010;
        public static final int export_filename_default=0x7f070012;
        public static final int export_filename_hint=0x7f070011;
        public static final int export_title=0x7f07000f;
        public static final int hello_world=0x7f070002;
        public static final int iab_request_in_progress=0x7f070022;
        public static final int import_video_button_name=0x7f070008;
        public static final int import_video_name=0x7f070004;
        public static final int pause_button=0x7f07000d;
        public static final int play_button=0x7f07000e;
        public static final int pro_already_purchased_message=0x7f070021;
        public static final int pro_upgrade_banner1=0x7f07001b;
        public static final int pro_upgrade_banner2=0x7f07001c;
        public static final int pro_upgrade_description=0x7f07001e;
        public static final int pro_upgrade_negative=0x7f070020;
        public static final int pro_upgrade_positive=0x7f07001f;
        public static final int pro_upgrade_sku=0x7f070000;
        public static final int pro_upgrade_title=0x7f07001d;
        public static final int record_video_button_name=0x7f070007;
        public static final int select_button_off=0x7f070015;
        public static final int select_button_on=0x7f070014;
        public static final int slo_in_button_name=0x7f07000b;
        public static final int slo_out_button_name=0x7f07000c;
        public static final int thumbnail_default_description=0x7f070005;
        public static final int trash_confirm_message=0x7f070017;
        public static final int trash_confirm_negative=0x7f070019;
        public static final int trash_confirm_positive=0x7f070018;
        public static final int trash_confirm_title=0x7f070016;
        public static final int video_player_name=0x7f070006;
        public static final int videos_title=0x7f070024;
        public static final int watermark_description=0x7f070023;
    }
    public static final class style {
        public static final int edit_spinner=0x7f090000;
        public static final int thumbnail_grid=0x7f090004;
        public static final int timeline_clip_button=0x7f090002;
        public static final int timeline_slo_button=0x7f090003;
        public static final int timeline_text_button=0x7f090001;
    }
}
