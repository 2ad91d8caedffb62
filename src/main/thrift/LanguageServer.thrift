namespace java com.prirovio.thrift

struct Request {
  1: string uuid,
  2: string serviceName,
  3: string jsonBody,
  4: i32 timeout
}

struct Response {
  1: string requestId,
  2: i32 status,
  3: string jsonBody
}

service LanguageServer {
  Response execute(1: Request request),
  i32 version(),
  i32 ping()
}
