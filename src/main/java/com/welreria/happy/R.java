package com.welreria.happy;

public final class R {
    private R() { }

    public static final class drawable {
        public static int splash_no_icon = 2131165290; // 无图标的启动页
        private drawable() { }
    }

    public static final class color {
        public static int ic_launcher_bg = 2131034165; // 启动器背景
        public static int status_bar = 2131034194; // 状态栏颜色
        private color() { }
    }

    public static final class string {
        public static int app_name = 2131558428; // 应用名称
        // 起始地址
        public static int start_url = 2131558443;
        // 无法打开文件选择器的提示文案
        public static int cannot_open_file_picker = 2131558436;
        // 文件选择器标题
        public static int choose_file = 2131558437;
        // 下载失败提示
        public static int download_failed = 2131558438;
        // 已保存到下载目录提示
        public static int download_saved_to_downloads = 2131558440;
        // 下载完成可分享的提示文案
        public static int download_ready_to_share = 2131558439;
        // 下载完成后分享选择器标题
        public static int download_share_title = 2131558441;
        // 检查更新弹窗
        public static int update_available_title = 2131558446;
        public static int update_available_message = 2131558445;
        public static int update_now = 2131558451;
        public static int update_later = 2131558450;
        public static int update_downloading = 2131558447;
        public static int update_failed = 2131558448;
        public static int update_install_permission = 2131558449;
        // 单词复习提醒通知渠道
        public static int vocab_remind_channel = 2131558452;
        // 单词复习提醒通知标题
        public static int vocab_remind_title = 2131558453;
        private string() { }
    }

    public static final class xml {
        // 文件路径配置
        public static int file_paths = 2131755008;
        // 网络安全配置
        public static int network_security_config = 2131755009;
        private xml() { }
    }

    public static final class mipmap {
        // 启动器图标
        public static int ic_launcher = 2131492864;
        // 自适应图标前景
        public static int ic_launcher_foreground = 2131492865;
        // 圆形图标
        public static int ic_launcher_round = 2131492866;
        private mipmap() { }
    }

    public static final class style {
        // 应用主题样式
        public static int Theme_Happy = 2131624202;
        private style() { }
    }
}
