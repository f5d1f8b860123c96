{"enabled": true, "disabled_message": ""}
