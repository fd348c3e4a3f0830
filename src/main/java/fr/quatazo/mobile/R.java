package fr.quatazo.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int splash = 2131165296;
        public static int widget_background = 2131165300;
        public static int widget_tab_active = 2131165301;
        public static int widget_tab_inactive = 2131165302;
        private drawable() {}
    }

    public static final class id {
        public static int widget_empty = 2131230912;
        public static int widget_header = 2131230913;
        public static int widget_list = 2131230914;
        public static int widget_month_cell_1 = 2131230915;
        public static int widget_month_cell_2 = 2131230916;
        public static int widget_month_cell_3 = 2131230917;
        public static int widget_month_cell_4 = 2131230918;
        public static int widget_month_cell_5 = 2131230919;
        public static int widget_month_cell_6 = 2131230920;
        public static int widget_month_cell_7 = 2131230921;
        public static int widget_month_code_1 = 2131230922;
        public static int widget_month_code_2 = 2131230923;
        public static int widget_month_code_3 = 2131230924;
        public static int widget_month_code_4 = 2131230925;
        public static int widget_month_code_5 = 2131230926;
        public static int widget_month_code_6 = 2131230927;
        public static int widget_month_code_7 = 2131230928;
        public static int widget_month_day_1 = 2131230929;
        public static int widget_month_day_2 = 2131230930;
        public static int widget_month_day_3 = 2131230931;
        public static int widget_month_day_4 = 2131230932;
        public static int widget_month_day_5 = 2131230933;
        public static int widget_month_day_6 = 2131230934;
        public static int widget_month_day_7 = 2131230935;
        public static int widget_month_label = 2131230936;
        public static int widget_month_navigation = 2131230937;
        public static int widget_month_week = 2131230938;
        public static int widget_next_month = 2131230939;
        public static int widget_previous_month = 2131230940;
        public static int widget_refresh = 2131230941;
        public static int widget_row = 2131230942;
        public static int widget_row_code = 2131230943;
        public static int widget_row_date = 2131230944;
        public static int widget_row_label = 2131230945;
        public static int widget_summary_label = 2131230946;
        public static int widget_summary_row = 2131230947;
        public static int widget_summary_value = 2131230948;
        public static int widget_tab_month = 2131230949;
        public static int widget_tab_summary = 2131230950;
        public static int widget_tab_upcoming = 2131230951;
        public static int widget_weekdays = 2131230952;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int planning_widget = 2131427369;
        public static int planning_widget_month_week = 2131427370;
        public static int planning_widget_row = 2131427371;
        public static int planning_widget_summary_row = 2131427372;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int save = 2131558439;
        public static int server_dialog_message = 2131558441;
        public static int server_dialog_title = 2131558442;
        public static int server_settings_button = 2131558443;
        public static int title_activity_main = 2131558445;
        public static int widget_configure = 2131558446;
        public static int widget_description = 2131558447;
        public static int widget_empty = 2131558448;
        public static int widget_holiday = 2131558449;
        public static int widget_login_required = 2131558450;
        public static int widget_network_error = 2131558451;
        public static int widget_not_set = 2131558452;
        public static int widget_refresh = 2131558453;
        public static int widget_server_error = 2131558454;
        public static int widget_sick_leave = 2131558455;
        public static int widget_sick_short = 2131558456;
        public static int widget_summary_cp = 2131558457;
        public static int widget_summary_hours = 2131558458;
        public static int widget_summary_period = 2131558459;
        public static int widget_summary_sick = 2131558460;
        public static int widget_summary_special = 2131558461;
        public static int widget_summary_used_remaining = 2131558462;
        public static int widget_summary_work_days = 2131558463;
        public static int widget_tab_month = 2131558464;
        public static int widget_tab_summary = 2131558465;
        public static int widget_tab_upcoming = 2131558466;
        public static int widget_title = 2131558467;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int WidgetMonthCell = 2131624300;
        public static int WidgetMonthCode = 2131624301;
        public static int WidgetMonthDay = 2131624302;
        public static int WidgetWeekday = 2131624303;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int planning_widget_info = 2131755010;
        private xml() {}
    }
}
