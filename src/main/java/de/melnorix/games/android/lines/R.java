package de.melnorix.games.android.lines;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class xml {
        public static final int lines_standing_info=0x7f050000;
    }
    public static final class style {
        public static final int BasicHeader=0x7f090005;
        public static final int Heading=0x7f090001;
        public static final int HighscoreActual=0x7f090002;
        public static final int HighscoreLabelMiddle=0x7f090004;
        public static final int HighscoreLabelSmall=0x7f090003;
        public static final int BasicHeader_Active=0x7f090006;
        public static final int Theme_NoBackground=0x7f090007;
        public static final int ScoreLabel=0x7f090000;
    }
    public static final class string {
        public static final int new_game=0x7f080001;
        public static final int welcome=0x7f080003;
        public static final int recommendation_subject=0x7f080005;
        public static final int recommend=0x7f080004;
        public static final int name=0x7f080008;
        public static final int doSaveHighscoreQuestion=0x7f080007;
        public static final int actualScoreListEntry=0x7f080009;
        public static final int app_name=0x7f080000;
        public static final int synchronize=0x7f08000a;
        public static final int localScores=0x7f08000b;
        public static final int globalScores=0x7f08000c;
        public static final int confirmNewGame=0x7f08000d;
        public static final int widgetTitle=0x7f08000e;
        public static final int noActiveGame=0x7f08000f;
        public static final int help=0x7f080002;
        public static final int tellYourFriends=0x7f080010;
        public static final int startNewGameLabel=0x7f080011;
        public static final int undo_description=0x7f080012;
        public static final int kgb_rating_icon=0x7f080013;
        public static final int icon_description=0x7f080014;
        public static final int recommendation_body=0x7f080006;
    }
    public static final class raw {
        public static final int help=0x7f060000;
    }
    public static final class menu {
        public static final int options_menu=0x7f0a0000;
    }
    public static final class layout {
        public static final int highscore_entry_dialog=0x7f030003;
        public static final int widget=0x7f030008;
        public static final int ads=0x7f030001;
        public static final int korean_game_board=0x7f030005;
        public static final int main=0x7f030006;
        public static final int actual_score_entry=0x7f030000;
        public static final int ranking_entry=0x7f030007;
        public static final int game_panel=0x7f030002;
        public static final int highscore_list_entry=0x7f030004;
    }
    public static final class id {
        public static final int highscore_list_name=0x7f0b000c;
        public static final int widget_all=0x7f0b0015;
        public static final int bragAround=0x7f0b0007;
        public static final int preview=0x7f0b0002;
        public static final int cellTable=0x7f0b0005;
        public static final int username_edit=0x7f0b0006;
        public static final int regular_highscore_view=0x7f0b0008;
        public static final int ranking_view=0x7f0b0011;
        public static final int grb_toast=0x7f0b000e;
        public static final int widget_actual=0x7f0b0018;
        public static final int adView=0x7f0b0001;
        public static final int undoButton=0x7f0b0003;
        public static final int actualscore=0x7f0b0004;
        public static final int ranking_list_additional=0x7f0b0014;
        public static final int highscore_list_points=0x7f0b000a;
        public static final int higscore_actual_score=0x7f0b0000;
        public static final int highscore_list_additional=0x7f0b000d;
        public static final int mainAd=0x7f0b0010;
        public static final int widget_after=0x7f0b0019;
        public static final int highscore_list_position=0x7f0b0009;
        public static final int ranking_list_name=0x7f0b0013;
        public static final int ranking_list_position=0x7f0b0012;
        public static final int mainPager=0x7f0b000f;
        public static final int widget_before=0x7f0b0017;
        public static final int highscore_list_date=0x7f0b000b;
        public static final int widget_icon=0x7f0b0016;
    }
    public static final class drawable {
        public static final int icon=0x7f020007;
        public static final int green=0x7f020005;
        public static final int cartouche=0x7f020002;
        public static final int actual_score_background=0x7f020000;
        public static final int red=0x7f020009;
        public static final int yellow=0x7f02000b;
        public static final int ic_menu_allfriends=0x7f020006;
        public static final int magenta=0x7f020008;
        public static final int for_all=0x7f020004;
        public static final int undo=0x7f02000a;
        public static final int blue=0x7f020001;
        public static final int cyan=0x7f020003;
    }
    public static final class color {
        public static final int white=0x7f070000;
        public static final int foreground=0x7f070001;
    }
    public static final class anim {
        public static final int jump=0x7f040001;
        public static final int emerge=0x7f040000;
    }
    public static final class action {
        public static final int recommend=0x7f0c0001;
        public static final int new_game=0x7f0c0000;
    }
}
