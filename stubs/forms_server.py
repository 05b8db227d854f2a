#!/usr/bin/env python3
"""Stand-in for the forms server that the app syncs with (the real one can't be had here).

Serves POST /rest/<name>.php on 127.0.0.1 as MainActivity speaks it: each request body is a JSON
array holding one object of string parameters; each answer is a JSON array of objects, each with
Result, ErrorCode and Message and the fields the app reads for that code. It answers from the JSON
data file and the request; devices that a new MAC registers and RF settings that a device posts are
kept in memory while it runs. Each request is printed as '<name> <parameters as JSON>'.

Usage: python3 stubs/forms_server.py [--port 8080] [--data stubs/forms_data.json] [--page-size 3]
With --port 0 it takes a free port; the first line it prints names the port it listens on.
"""
import argparse
import base64
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {
    "forms": ["FormId", "ProfileId", "FormTypeId", "FormName", "ParentFormId", "Status", "SortOrder",
              "ParentEntryId", "PositionTop", "PositionLeft", "FormLevel"],
    "form_data": ["EntryId", "FormId", "FieldTypeId", "FieldLabel", "SortOrder", "ImageUrl", "ImageWidth",
                  "ImageHeight", "Visible", "DefaultValue", "Status", "IconUrl", "EventTypeId", "PositionTop",
                  "PositionLeft", "TargetFormId", "ListId", "BottomLimit", "TopLimit", "Required", "ItemValue"],
    "list_items": ["ItemId", "ListId", "ItemValue", "ItemName", "ImageFile", "ClientList", "SortOrder"],
    "visibility_lists": ["ItemId", "ListId", "FormId", "EntryId"],
    "org_structure": ["OrgStructureId", "OrgLevelId", "LevelOrder", "LevelName", "LinkedOrgStructureId",
                      "LinkedClientId"],
    "rf_settings": ["FormId", "RFMode", "Ant1Status", "Ant2Status", "Ant3Status", "Ant4Status", "TimeInZone",
                    "TimeOutZone", "Ant1Power", "Ant2Power", "Ant3Power", "Ant4Power", "RFPassword",
                    "AntennaCombine"],
    "assets": ["AssetId", "AssetIdentifier", "AssetData", "AssetStatus", "AssetStatus_C"],
    "employees": ["EmployeeId", "FirstName", "LastName", "PinCode", "TagNumber", "CustomData"],
}
TEXT_FIELDS = {"FormName", "FieldLabel", "ImageUrl", "DefaultValue", "IconUrl", "ItemValue", "ItemName",
               "ImageFile", "ClientList", "LevelName", "RFPassword", "AntennaCombine", "FirstName", "LastName",
               "PinCode", "TagNumber", "CustomData", "AssetIdentifier", "AssetData", "AssetStatus", "AssetStatus_C"}
ENDPOINTS = {"test_login", "get_mobile_form_images", "get_org_structure", "get_mobile_forms", "get_rf_settings",
             "get_mobile_forms_data", "get_mobile_forms_list_data", "get_visibility_list_data", "get_assets",
             "get_employee_pins"}
RF_POSTED = {"A1S": "Ant1Status", "A2S": "Ant2Status", "A3S": "Ant3Status", "A4S": "Ant4Status",
             "A1P": "Ant1Power", "A2P": "Ant2Power", "A3P": "Ant3Power", "A4P": "Ant4Power",
             "ACOM": "AntennaCombine"}


def answer(result, code, message, **fields):
    return dict(Result=result, ErrorCode=code, Message=message, **fields)


def row(table, record):
    """The record's fields that the app reads for this table, with empty defaults for those it leaves out."""
    return {f: record.get(f, "" if f in TEXT_FIELDS else 0) for f in FIELDS[table]}


class FormsServer:
    def __init__(self, data, page_size):
        self.data = data
        self.page_size = page_size

    def handle(self, name, p):
        if name == "mobile_devices":
            return self.mobile_devices(p)
        if name not in ENDPOINTS:
            return None
        device = next((d for d in self.data["devices"] if str(d["DeviceId"]) == p.get("DEVICEID")), None)
        if device is None or not device["Active"]:
            return [answer(0, "DEVICE_NOT_ACTIVATED", "Device not activated")]
        return getattr(self, name)(p)

    def profile_rows(self, table, p):
        return [r for r in self.data[table] if str(r.get("ProfileId")) == p.get("PROFILEID")]

    def page(self, table, rows, key, last, code):
        """The rows whose key is above last, by key, at most a page, each with the count of all rows."""
        rows = sorted(rows, key=lambda r: r[key])
        sent = [r for r in rows if r[key] > int(last)][:self.page_size]
        return [answer(1, code, "Found", TotalRows=len(rows), **row(table, r)) for r in sent]

    def mobile_devices(self, p):
        device = next((d for d in self.data["devices"] if d["MAC"] == p.get("MAC")), None)
        if device:
            return [answer(1, "DEVICE_FOUND", "Device found", DeviceId=device["DeviceId"])]
        device = {"DeviceId": max([d["DeviceId"] for d in self.data["devices"]] + [0]) + 1,
                  "MAC": p.get("MAC"), "Active": 1}
        self.data["devices"].append(device)
        return [answer(1, "DEVICE_INSERTED", "Device registered", DeviceId=device["DeviceId"])]

    def test_login(self, p):
        user = next((u for u in self.data["users"] if u["Username"] == p.get("USERNAME")), None)
        if user is None:
            return [answer(0, "USER_NOT_FOUND", "User not found")]
        if user["Password"] != p.get("PASSWORD"):
            return [answer(0, "PASSWORD_INVALID", "Password invalid")]
        if not user["Active"]:
            return [answer(0, "ACCOUNT_DISABLED", "Account disabled")]
        fields = {f: user[f] for f in ("UserId", "ProfileId", "OrgStructureId", "LinkedClientId", "LinkedOrgId",
                                       "LinkedUserId", "AutoLogin", "ForceFullSync", "Username")}
        return [answer(1, "USER_FOUND", "User found", UserPassword=user["Password"], **fields)]

    def get_mobile_form_images(self, p):
        images = self.profile_rows("images", p)
        if not images:
            return [answer(0, "NO_IMAGES", "No images")]
        return [answer(1, "IMAGE_FOUND", "Image found", EntryId=i["EntryId"], EntryType=i["EntryType"],
                       ImageData=i["ImageData"]) for i in images]

    def get_org_structure(self, p):
        user = next((u for u in self.data["users"] if str(u["UserId"]) == p.get("USERID")), {})
        rows = [r for r in self.data["org_structure"] if r["LinkedClientId"] == user.get("LinkedClientId")]
        if not rows:
            return [answer(0, "NO_ORG_STRUCTURE", "No org structure")]
        return [answer(1, "ORG_STRUCTURE_FOUND", "Found", **row("org_structure", r)) for r in rows]

    def get_mobile_forms(self, p):
        forms = self.profile_rows("forms", p)
        deleted = [f["FormId"] for f in forms if f.get("Deleted")]
        result = [answer(1, "DELETE_FORMS", "Forms deleted", FormIdList=",".join(map(str, deleted)))] if deleted else []
        result += self.page("forms", [f for f in forms if not f.get("Deleted")], "FormId", p["LASTFORMID"],
                            "FORMS_FOUND")
        return result or [answer(0, "NO_FORMS", "No forms")]

    def get_rf_settings(self, p):
        settings = self.profile_rows("rf_settings", p)
        if not settings:
            return [answer(0, "NO_RF_SETTINGS", "No RF settings")]
        if p.get("UPDATESTATUS") == "1":
            settings[0].update({field: p[name] if field == "AntennaCombine" else int(p[name])
                                for name, field in RF_POSTED.items()})
        return [answer(1, "RF_SETTINGS_FOUND", "Found", **row("rf_settings", settings[0]))]

    def get_mobile_forms_data(self, p):
        form_ids = {int(i) for i in p.get("FORMIDS", "").split(",") if i.strip()}
        rows = [r for r in self.data["form_data"] if r["FormId"] in form_ids]
        return (self.page("form_data", rows, "EntryId", p["LASTENTRYID"], "FORM_DATA_FOUND")
                or [answer(0, "NO_FORM_DATA", "No form data")])

    def lists(self, table, p, code, none_code, trailing):
        """Paged list rows; the first page names every list sent in ListIds so the app clears them first."""
        rows = self.profile_rows(table, p)
        ids = sorted({r["ListId"] for r in rows})
        list_ids = "".join(f"{i}," for i in ids) if trailing else ",".join(map(str, ids))
        if p["LASTITEMID"] != "0":
            list_ids = ""
        result = [dict(r, ListIds=list_ids) for r in self.page(table, rows, "ItemId", p["LASTITEMID"], code)]
        return result or [answer(0, none_code, "No list data", ListIds=list_ids)]

    def get_mobile_forms_list_data(self, p):
        return self.lists("list_items", p, "FORM_LISTS_FOUND", "NO_FORM_LISTS_DATA", True)

    def get_visibility_list_data(self, p):
        return self.lists("visibility_lists", p, "VISIBILITY_LISTS_FOUND", "NO_VISIBILITY_LISTS_DATA", False)

    def get_assets(self, p):
        rows = [dict(a, AssetData=base64.b64encode(a["AssetText"].encode("utf-8")).decode("ascii"))
                for a in self.profile_rows("assets", p)]
        return (self.page("assets", rows, "AssetId", p["LASTENTRYID"], "ASSET_FOUND")
                or [answer(0, "NO_ASSETS", "No assets")])

    def get_employee_pins(self, p):
        return (self.page("employees", self.profile_rows("employees", p), "EmployeeId", p["LASTEMPLOYEEID"],
                          "EMPLOYEES_FOUND") or [answer(0, "NO_EMPLOYEES_FOUND", "No employees")])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "forms_data.json"))
    parser.add_argument("--page-size", type=int, default=3)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        server = FormsServer(json.load(f), args.page_size)

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            name = self.path.rsplit("/", 1)[-1]
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            params = json.loads(body or b"[{}]")[0]
            print(name[:-4], json.dumps(params, sort_keys=True), flush=True)
            result = server.handle(name[:-4], params) if self.path.startswith("/rest/") and name.endswith(".php") else None
            if result is None:
                self.send_error(404)
                return
            data = json.dumps(result).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, format, *args):
            pass

    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on 127.0.0.1:{httpd.server_address[1]}", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
