{"enabled": true, "version_code": 8, "version_name": "0.0.4", "force_update": false, "download_url": "https://station.example/app/mivotro-radio.apk", "changelog": ""}
