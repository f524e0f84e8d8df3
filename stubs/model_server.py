#!/usr/bin/env python3
"""Stand-in for the model provider: an OpenAI-compatible chat-completions server.

No LLM server can be had here, so the model's words are input the run gives: a JSON array of
replies, handed out in order, one per request. A reply is either a string (the assistant's text)
or an object {"tool_calls": [{"name": ..., "arguments": {...}}], "content": optional text}, answered
as OpenAI tool calls with generated ids and finish_reason "tool_calls".

    python3 stubs/model_server.py --replies replies.json --log requests.jsonl [--port 0]

It listens on 127.0.0.1 and prints the port on the first line of stdout (--port 0 picks a free
one). It serves POST /v1/chat/completions (and /chat/completions), plain and with "stream": true
(Server-Sent Events: "data: {chunk}" lines with choices[0].delta, a last chunk with finish_reason
and usage, then "data: [DONE]"). Each request's JSON body is appended to the log, one a line.
When no reply is left it answers HTTP 500 with an OpenAI error body. The usage counts are words.
Point the program at it with WTFCODE_AI_BASE_URL=http://127.0.0.1:PORT/v1 (any key and model name).
"""
import argparse, itertools, json, re, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
replies, log_path = [], None
ids = itertools.count(1)


def words(value):
    """How many words a message's content holds: a string, or a list of parts with text."""
    if isinstance(value, str):
        return len(value.split())
    if isinstance(value, list):
        return sum(words(p.get("text") if isinstance(p, dict) else p) for p in value)
    return 0


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0] not in ("/v1/chat/completions", "/chat/completions"):
            return self.error(404, f"Unknown path {self.path}", "invalid_request_error")
        try:
            body = json.loads(raw)
        except ValueError as e:
            return self.error(400, f"The request body is not JSON: {e}", "invalid_request_error")
        with lock:
            with open(log_path, "a") as log:
                log.write(json.dumps(body) + "\n")
            reply = replies.pop(0) if replies else None
        if reply is None:
            return self.error(500, "The model stand-in has no reply left for this request.", "server_error")
        text = reply if isinstance(reply, str) else reply.get("content")
        calls = [] if isinstance(reply, str) else [
            {"id": f"call_{next(ids)}", "type": "function",
             "function": {"name": c["name"], "arguments": json.dumps(c.get("arguments", {}))}}
            for c in reply.get("tool_calls", [])]
        prompt = sum(words(m.get("content")) for m in body.get("messages", []))
        done = words(text) + sum(words(c["function"]["name"] + " " + c["function"]["arguments"]) for c in calls)
        usage = {"prompt_tokens": prompt, "completion_tokens": done, "total_tokens": prompt + done}
        finish = "tool_calls" if calls else "stop"
        head = {"id": f"chatcmpl-{next(ids)}", "created": int(time.time()), "model": body.get("model", "stand-in")}
        if body.get("stream"):
            return self.stream(head, text, calls, finish, usage)
        message = {"role": "assistant", "content": text}
        if calls:
            message["tool_calls"] = calls
        self.send(200, "application/json", json.dumps({
            **head, "object": "chat.completion", "usage": usage,
            "choices": [{"index": 0, "message": message, "finish_reason": finish}]}).encode())

    def stream(self, head, text, calls, finish, usage):
        """Sends the reply as OpenAI's chunks: the role, the text word by word, each tool call, the end."""
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

        def chunk(delta, reason=None, **extra):
            event = {**head, "object": "chat.completion.chunk",
                     "choices": [{"index": 0, "delta": delta, "finish_reason": reason}], **extra}
            self.write(f"data: {json.dumps(event)}\n\n")

        chunk({"role": "assistant", "content": ""})
        for piece in re.findall(r"\S*\s*", text or ""):
            if piece:
                chunk({"content": piece})
        for i, call in enumerate(calls):
            f = call["function"]
            chunk({"tool_calls": [{"index": i, "id": call["id"], "type": "function",
                                   "function": {"name": f["name"], "arguments": ""}}]})
            args = f["arguments"]
            for start in range(0, len(args), 16):
                chunk({"tool_calls": [{"index": i, "function": {"arguments": args[start:start + 16]}}]})
        chunk({}, finish, usage=usage)
        self.write("data: [DONE]\n\n")
        self.wfile.write(b"0\r\n\r\n")

    def write(self, text):
        data = text.encode()
        self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
        self.wfile.flush()

    def error(self, status, message, kind):
        self.send(status, "application/json", json.dumps(
            {"error": {"message": message, "type": kind, "param": None, "code": None}}).encode())

    def send(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global replies, log_path
    parser = argparse.ArgumentParser(description="OpenAI-compatible chat-completions stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--replies", required=True, help="JSON array of replies, handed out in order")
    parser.add_argument("--log", required=True, help="file each request body is appended to")
    args = parser.parse_args()
    with open(args.replies) as f:
        replies = json.load(f)
    log_path = args.log
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
